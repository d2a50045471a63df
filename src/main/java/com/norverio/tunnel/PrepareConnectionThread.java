package com.norverio.tunnel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//
// Thread used by the HTTP connection thread to open the next poll connection
// in the background. The main HTTP thread picks up the result, as it becomes
// ready.
//
class PrepareConnectionThread implements Runnable, TunnelConstants {

  private URLConnection serverConnection = null;
  private boolean       isRunning        = true;
  private int           sessionId;
  private int           sequenceNumber;
  private URL           cgiURL;

  //
  // "Structors"
  //
  public PrepareConnectionThread(URL cgiURL, int sessionId,
                                 int sequenceNumber) {
    this.cgiURL         = cgiURL;
    this.sessionId      = sessionId;
    this.sequenceNumber = sequenceNumber;
    Thread thread = new Thread(this, "PrepareConnectionThread");
    thread.start();
  }

  //
  // Other methods
  //

  // used by the http thread to wait for the next connection
  public URLConnection getConnection() throws IOException {
    URLConnection connection = null;
    synchronized (this) {
      for(;;) {
        if(serverConnection != null) {
          connection    = serverConnection;
          serverConnection = null;
          notifyAll();
          break;
        }
        if (!isRunning) {
          throw new IOException();
        }
        try {
          wait();
        } catch(InterruptedException e) {}
      }
    }
    return connection;
  }

  // connect in background and send sequence number
  public void run() {
     URLConnection  connection       = null;
    for(;;) {
      if (connection == null) {
        try {
          connection = cgiURL.openConnection();
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setUseCaches(false);
          connection.setRequestProperty ("Content-type", WLCONTENTTYPE);
          String dataSend = TunnelUtility.toNetworkInt(sessionId) +
            TunnelUtility.toNetworkInt(++sequenceNumber) + CGI_POLL;
          int    length = dataSend.length();
          byte[] byteArray = new byte[length];
          dataSend.getBytes(0, length, byteArray, 0);
          OutputStream outputStream = connection.getOutputStream();
          outputStream.write(byteArray);
          outputStream.close();
        }
        catch(IOException e) {
          // no connection can be opened: stop, and wake the http thread
          destroy();
          return;
        }
      }

      // hand the connection over if the previous one has been picked up
      synchronized(this) {
        // after destroy nobody picks it up, and nobody notifies
        if (!isRunning) {
          return;
        }
        if(serverConnection == null) {
          serverConnection = connection;
          connection = null;
          notifyAll();
          continue;
        } else {
          // wait for the http thread to read the previous opened connection
          try {
            wait();
          } catch(InterruptedException e) {}
          if (!isRunning) {
            return;
          }
        }
      }
    }
  }

  public void destroy() {
    synchronized (this) {
      isRunning = false;
      notifyAll();
    }
  }
}
