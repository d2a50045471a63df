/*
 * Acts as both the stub and the context of an applet under test, answering for the code base,
 * document base and parameters from public fields. It records the status shown, the documents
 * asked for and the bells played, so tests can assert on them. Setting refuseDocuments makes
 * showDocument throw SecurityException.
 */
package com.norverio;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

// Test helper: the page's side of an applet, recording what the applet asks of it.
public class TestContext implements AppletStub, AppletContext {
  public URL       codeBase;
  public URL       documentBase;
  public Hashtable parameters = new Hashtable();
  public Vector    shown      = new Vector();
  public String    status;
  public int       bells;
  public boolean   refuseDocuments;

  public TestContext(URL codeBase, URL documentBase) {
    this.codeBase     = codeBase;
    this.documentBase = documentBase;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  /**
   * Returns null for a parameter that was never put.
   */
  public String getParameter(String name) { return (String) parameters.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  /**
   * The URL is ignored; every clip handed out adds to the same bells counter when played.
   */
  public AudioClip getAudioClip(URL url) {
    return new AudioClip() {
      public void play() { bells++; }
      public void loop() { }
      public void stop() { }
    };
  }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration getApplets() { return new Vector().elements(); }
  /**
   * Delegates with a null target, so both forms are recorded and refused alike.
   */
  public void showDocument(URL url) { showDocument(url, null); }
  public void showDocument(URL url, String target) {
    if (refuseDocuments) {
      throw new SecurityException("refused");
    }
    shown.addElement(url);
  }
  public void showStatus(String status) { this.status = status; }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator getStreamKeys() { return null; }
}
