package com.norverio.tunnel;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//
// HttpThread opens and closes the connection to the remote server and polls
// it for output, which it passes on to the GUI.
//
class HttpThread implements Runnable, TunnelConstants {

  private URLConnection   serverConnection;
  private boolean         isRunning         = true;
  private boolean         isConnected       = false;
  private int             sessionId         = 0;
  private int             inputSequenceNumber  = 0;
  private int             outputSequenceNumber = 0;
  private GuiObject       guiObject = null;
  private URL             cgiURL;

  //
  // "Structors"
  //
  HttpThread(URL cgiURL, GuiObject guiObject, String command, boolean zoomed,
      Dimension terminalSize, Dimension pixelSize)
      throws TunnelException {
    this.cgiURL = cgiURL;
    this.guiObject = guiObject;
    if(!openConnection(command, zoomed, terminalSize, pixelSize)) {
      throw new TunnelException("Cannot open connection");
    }
    Thread thread = new Thread(this, "HttpPollThread");
    thread.start();
  }

  public void run() {
    PrepareConnectionThread connection =
          new PrepareConnectionThread(cgiURL, sessionId, inputSequenceNumber);
    for (;;) {
      if (!isRunning) {
        return;
      }
      InputStream inputStream = null;
      try {
        serverConnection      = connection.getConnection();
        inputStream           = serverConnection.getInputStream();

        // Make sure that this connection is still live. If not, we will
        // terminate the thread.
        byte[] arrayByte      = new byte[CGI_DATA.length()];
        if (inputStream.read(arrayByte) < CGI_DATA.length() ||
            !(new String(arrayByte, 0).equals(CGI_DATA))){
          throw new IOException("Protocol error");
        }

        // Read stream and pass the data on to the GUI as it comes in.
        for (;;) {
          byte[] dataCGI  = new byte[16384];
          int read = inputStream.read(dataCGI);
          if (read <= 0) {
            break;
          }
          try {
            if (!isRunning) {
              connection.destroy();
              return;
            }
          } catch (NullPointerException e) {
            // ignore exceptions
          }
          guiObject.receiveDataEvent(new String(dataCGI, 0, 0, read));
        }
        inputStream.close();
      } catch(IOException e) {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch(IOException ex) {}
        }
        if(isRunning) {
          disconnect();
        }
        connection.destroy();
        return;
      }
    }
  }

//
// Other methods
//

  /** disconnects the HTTP at the GUI's request */
  void disconnect() {
    try {
      if (isRunning && isConnected) {
        isRunning = false;
        isConnected = false;

        //notify server, the connection is closed
        try {
          URLConnection connection = cgiURL.openConnection();
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setUseCaches(false);
          connection.setRequestProperty ("Content-type", WLCONTENTTYPE);
          String userData = TunnelUtility.toNetworkInt(sessionId) +
              TunnelUtility.toNetworkInt(0) + CGI_DISCONNECT;
          int    length    = userData.length();
          byte[] rawUserData = new byte[length];
          userData.getBytes(0, length, rawUserData, 0);
          OutputStream outputStream = connection.getOutputStream();
          outputStream.write(rawUserData);
          outputStream.close();
          InputStream inputStream = connection.getInputStream();
          inputStream.close();
        }
        catch (IOException e) {}
        // notify all threads waiting for the connection
        synchronized (this) {
          notifyAll();
        }
        // Notify the guiObject that we have disconnected.
        guiObject.disconnectEvent();
      }
    } catch(NullPointerException e) {
      // ignore exceptions
    }
  }

  /** waits for the connection and returns the session with the next output sequence number */
  SessionObject getSessionObject() throws IOException {
    SessionObject sessionObject;
    synchronized (this) {
      for(;;){
        if(!isRunning){
          throw new IOException();
        }
        if(isConnected){
          // sequence number is incremented
          sessionObject = new SessionObject(sessionId,
                                            outputSequenceNumber++);
          break;
        }
        // wait for other threads to open the connection
        try {
          wait();
        } catch(InterruptedException e) {
          throw new IOException();
        }
      }
    }
    return sessionObject;
  }

//
// Private helper methods and functions
//

  // opens a new HTTP connection
  private boolean openConnection(String command, boolean zoomed,
      Dimension terminalSize, Dimension pixelSize) {
    try {
      // open connection to the server
      serverConnection  = cgiURL.openConnection();
      serverConnection.setDoInput(true);
      serverConnection.setDoOutput(true);
      serverConnection.setUseCaches(false);
      serverConnection.setRequestProperty ("Content-type", WLCONTENTTYPE);

      // send terminal size, pixel size, zoom option and command name
      String userData = "" +
        TunnelUtility.toNetworkInt(terminalSize.width) +
        TunnelUtility.toNetworkInt(terminalSize.height) +
        TunnelUtility.toNetworkInt(pixelSize.width) +
        TunnelUtility.toNetworkInt(pixelSize.height) +
        (zoomed? "" : "") + command + (char)0;

      int    length         = userData.length();
      byte[] rawUserData    = new byte[length];
      userData.getBytes(0, length, rawUserData, 0);
      OutputStream outputStream = serverConnection.getOutputStream();
      outputStream.write(rawUserData);
      outputStream.close();
      InputStream inputStream = serverConnection.getInputStream();
      // received response CONNECT
      byte[] rawResponse    = new byte[CGI_CONNECT.length()];
      int    response = inputStream.read(rawResponse);
      if (response != CGI_CONNECT.length() ||
          !(new String(rawResponse, 0).equals(CGI_CONNECT))) {
        inputStream.close();
        throw new IOException();
      }
      // if the connect was successful read sessionId and sequence number
      rawResponse = new byte[8];
      response    = inputStream.read(rawResponse);
      if (response != 8) {
        throw new IOException();
      }
      sessionId = TunnelUtility.fromNetworkInt(rawResponse, 0);
      inputSequenceNumber = outputSequenceNumber =
                                     TunnelUtility.fromNetworkInt(rawResponse,
                                                                  4);
      // notify all threads waiting for the connection
      synchronized (this) {
          isConnected = true;
          notifyAll();
      }
      inputStream.close();
      return true;
    } catch(IOException e) {
      if(isRunning) {
        disconnect();
      }
      return false;
    }
  }
}
