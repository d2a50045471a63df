package com.norverio.tunnel;

import java.awt.Dimension;
import java.net.URL;

/** connects the GUI to the remote server over HTTP, using one thread for
* reading and one for submitting data
*/
public class Tunnel implements GuiObject, TunnelConstants {

//
// Instance Variables
//
  private URL           cgiURL;
  private GuiObject     guiObject;
  private HttpThread    readThread;
  private SubmitDataThread submitThread;

//
// "Structors"
//

  public Tunnel(URL cgiURL, GuiObject guiObject) {
    this.cgiURL = cgiURL;
    this.guiObject = guiObject;
  }

//
// Other inbound methods - called from the GUI
//

  /** tries to connect to the server */
  public void connect(String command, boolean zoomed, Dimension terminalSize,
      Dimension pixelSize)
      throws TunnelException {
    if (readThread != null) {
      throw new TunnelException("Already connected");
    }
    // open two connection for reading and writing data
    readThread = new HttpThread(cgiURL, this, command, zoomed, terminalSize,
            pixelSize);
    submitThread = new SubmitDataThread(cgiURL, readThread);
  }

  /** disconnects the tunnel */
  public void disconnect() throws TunnelException {
    try {
      submitThread.disconnect();
    } catch(NullPointerException e) {}
    submitThread = null;
    try {
      readThread.disconnect();
    } catch(NullPointerException e) {}
    readThread = null;
  }

  /** called from the GUI to send data buffer to the SubmitDataThread */
  public void submitText(String keystrings) throws TunnelException {
    try {
        submitThread.submit(keystrings);
    } catch(NullPointerException e) {
      throw new TunnelException("Connection closed...");
    }
  }

  public boolean isConnected() {
    return (readThread != null);
  }

//
// Interface GuiObject methods - called from from the HttpThread
//

  /** sends the HTTP data to the Gui as a String */
  public void receiveDataEvent(String data) {
    if(isConnected()) {
      guiObject.receiveDataEvent(data);
    }
  }

  /** sends the disconnect command to the GUI */
  public void disconnectEvent() {
    if(isConnected()) {
      guiObject.disconnectEvent();
      try {
        disconnect();
      } catch(TunnelException e) {}
      return;
    }
  }

}  // Tunnel
