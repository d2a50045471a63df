/*
 * Sends buffered keystrokes to the server on its own thread, one HTTP request per batch. submit
 * appends text to a shared buffer and wakes the thread. run first takes a session and sequence
 * number from the reading HttpThread, blocking until it is connected, then opens a request, takes
 * the whole buffer or waits up to a timeout, and posts it; an empty post acts as heartbeat.
 * disconnect or any I/O failure ends the loop.
 */
package com.norverio.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//
// Thread used to send keyboard events to the remote / from the local user
//
class SubmitDataThread implements Runnable, TunnelConstants {

  /**
   * Seconds to wait for keystrokes before posting an empty heartbeat.
   */
  private static final int TIMEOUT      = 60;

  private boolean   isRunning = true;
  private String    data      = null;
  private URL       cgiURL;
  private HttpThread readThread;

  //
  // "Structors"
  //
  public SubmitDataThread(URL cgiURL, HttpThread readThread) {
    this.cgiURL = cgiURL;
    this.readThread = readThread;
    Thread thread = new Thread(this, "SubmitDataThread");
    thread.start();
  }

  //
  // Other methods
  //
  // insert data into buffer
  public void submit(String keystrings) throws TunnelException {
    synchronized (this) {
      if(!isRunning) {
        throw new TunnelException("Connection closed...");
      }
      // Appends to text not yet taken, so calls made while a request is in flight go out together.
      if (data == null) {
          data = keystrings;
      } else {
          data = data + keystrings;
      }
      notifyAll();
    }
  }

  /** disconnects the HTTP at the GUI's request */
  public void disconnect() {
    // stop the thread submitting the data
    synchronized (this) {
      isRunning = false;
      notifyAll();
    }
  }

  // Send the key buffer
  public void run() {
    for (;;) {
      try {
        // Each pass uses up one output sequence number, heartbeats included; an IOException here
        // ends the thread.
        SessionObject session = readThread.getSessionObject();

        // open connection to the server
        URLConnection connection = cgiURL.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty ("Content-type", WLCONTENTTYPE);
        OutputStream outputStream = connection.getOutputStream();

        // wait for new data
        String keys = null;
        synchronized(this) {
          // Checked after the session is obtained, so a disconnect during that wait ends the
          // thread before anything is posted.
          if (!isRunning) {
            return;
          }
          keys = data;
          data = null;
          if (keys == null) {
            try{
              wait(TIMEOUT * 1000);
            } catch(InterruptedException e) {}
          }
        }
        if (keys == null) {
          // server/client heartbeat
          keys = "";
        }

        // connect to the HTTP
        String userData = TunnelUtility.toNetworkInt(session.sessionId) +
                         TunnelUtility.toNetworkInt(session.sequenceNumber) +
                         CGI_DATA + keys;
        int    length      = userData.length();
        byte[] rawUserData = new byte[length];
        userData.getBytes(0, length, rawUserData, 0);
        outputStream.write(rawUserData);
        outputStream.close();
        InputStream inputStream = connection.getInputStream();
        inputStream.close();
      }
      catch(IOException e) {
        // After a failure, later submit calls throw TunnelException.
        isRunning = false;
        return;
      }
      catch(NullPointerException e) {
        isRunning = false;
        return;
      }
    }
  }
}
