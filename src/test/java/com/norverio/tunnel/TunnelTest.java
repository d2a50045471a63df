/*
 * Exercises Tunnel against an HTTP server started in this JVM on a free port: a connect runs a
 * shell command, submitted text reaches its input, its output arrives through receiveDataEvent,
 * and its end or a disconnect calls disconnectEvent. The test object is itself the GuiObject, so
 * received and disconnected are written by the tunnel's threads and read by the test thread. The
 * callbacks and waitFor use this object's monitor, and notifyAll wakes the waiting test. Other
 * tests cover the four-byte network ints, a port where no server listens, and a server that stops
 * listening after the connect.
 */
package com.norverio.tunnel;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class TunnelTest implements GuiObject {
  private static int  port;
  private StringBuffer received = new StringBuffer();
  private boolean      disconnected;

  // The server stand-in is the peer.
  @BeforeClass
  public static void startServer() throws Exception {
    port = freePort();
    // main returns once the server is started, and the server keeps serving from its own threads
    // for the rest of the run.
    server.TunnelServer.main(new String[] { "" + port });
  }

  /**
   * Binding port 0 lets the system pick a free port, and closing the socket leaves it free for the
   * caller to use.
   */
  public static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int free = socket.getLocalPort();
    socket.close();
    return free;
  }

  /**
   * Appends each chunk as it comes and wakes waitFor to check for its text again.
   */
  public synchronized void receiveDataEvent(String data) {
    received.append(data);
    notifyAll();
  }

  public synchronized void disconnectEvent() {
    disconnected = true;
    notifyAll();
  }

  /**
   * wait releases the monitor so the callbacks can append; it checks every 100 ms for up to 10 s
   * and returns without failing on timeout, leaving the assertions after it to fail.
   */
  private synchronized void waitFor(String text) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000;
         !received.toString().contains(text) && System.currentTimeMillis() < end; ) {
      wait(100);
    }
  }

  @Test
  public void networkIntsAreFourBytesHighByteFirst() {
    // 0x01020304 becomes the chars 1, 2, 3, 4, high byte first.
    assertEquals("\001\002\003\004", TunnelUtility.toNetworkInt(0x01020304));
    byte[] bytes = new byte[6];
    ("\000" + TunnelUtility.toNetworkInt(-2)).getBytes(0, 5, bytes, 0);
    assertEquals((byte)0xFE, bytes[4]);
    assertEquals(-2, TunnelUtility.fromNetworkInt(bytes, 1));
  }

  @Test
  public void carriesACommandsInputAndOutputUntilItEnds() throws Exception {
    Tunnel tunnel = new Tunnel(new URL("http://127.0.0.1:" + port + "/tunnel"), this);
    // The first Dimension is columns by rows, so stty size prints "20 60"; the second is the size
    // in pixels.
    tunnel.connect("read line; echo got:$line; stty size", false,
                   new Dimension(60, 20), new Dimension(480, 320));
    assertTrue(tunnel.isConnected());
    // The é checks that a non-ASCII character survives the trip to the command and back.
    tunnel.submitText("h\u00e9llo\n");
    // "20 60" is the last thing the command prints, so once it arrives the echoed line is already
    // in received.
    waitFor("20 60");
    assertTrue(received.toString(), received.toString().contains("got:h\u00e9llo"));
    // The command ends after stty; allow up to 10 s for the tunnel to notice.
    for (int i = 0; i < 100 && tunnel.isConnected(); i++) {
      Thread.sleep(100);
    }
    assertTrue(disconnected);
    try {
      // Once disconnected, sending text must throw TunnelException.
      tunnel.submitText("late");
      fail();
    } catch (TunnelException e) {
    }
  }

  @Test
  public void disconnectEndsTheCommand() throws Exception {
    Tunnel tunnel = new Tunnel(new URL("http://127.0.0.1:" + port + "/tunnel"), this);
    // sleep 60 keeps the command running, so only the disconnect can end it.
    tunnel.connect("echo started; sleep 60", false,
                   new Dimension(80, 24), new Dimension(640, 384));
    waitFor("started");
    tunnel.disconnect();
    // Checked right away: disconnectEvent must have run before disconnect returned.
    assertTrue(disconnected);
    assertFalse(tunnel.isConnected());
    Thread.sleep(500);
    // After half a second no process on the machine may still have "sleep 60" in its command line,
    // so the command's children must be ended as well.
    assertFalse(ProcessHandle.allProcesses().anyMatch(p ->
        p.info().commandLine().orElse("").contains("sleep 60")));
  }

  @Test
  public void failsToConnectWhereNoServerAnswers() throws Exception {
    // A port found free a moment ago, with nothing listening on it.
    Tunnel tunnel = new Tunnel(new URL("http://127.0.0.1:" + freePort() + "/tunnel"),
                               this);
    try {
      tunnel.connect("true", false, new Dimension(80, 24), new Dimension(640, 384));
      fail();
    } catch (TunnelException e) {
      assertEquals("Cannot open connection", e.getMessage());
    }
    try {
      // A failed connect leaves the tunnel unusable.
      tunnel.submitText("x");
      fail();
    } catch (TunnelException e) {
    }
  }

  // Answers the connect request and listens no more, as a server that goes away.
  private static int serverForTheConnectOnly() throws Exception {
    ServerSocket listener = new ServerSocket(0);
    new Thread(() -> {
      // Serves the one connection it accepts, then closes the listener so later requests to this
      // port are refused.
      try (Socket socket = listener.accept()) {
        listener.close();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = 0;
        // Reads header lines up to the blank line and notes Content-Length, so the request body
        // can be drained before answering.
        for (String line; !(line = in.readLine()).isEmpty(); ) {
          if (line.toLowerCase().startsWith("content-length:")) {
            length = Integer.parseInt(line.substring(15).trim());
          }
        }
        in.readFully(new byte[length]);
        // "connect" followed by session id 1 and a 0, each as four bytes high byte first.
        socket.getOutputStream().write(
            "HTTP/1.0 200 OK\r\n\r\nconnect\0\0\0\1\0\0\0\0".getBytes("ISO-8859-1"));
      } catch (Exception e) {
      }
    }).start();
    return listener.getLocalPort();
  }

  @Test
  public void stopsPollingWhenTheServerCannotBeReached() throws Exception {
    // A one-element array, so the URL handler can count into it.
    int[] polls = new int[1];
    // The custom handler counts only connections opened on the thread named
    // PrepareConnectionThread, and opens each one through a new URL that uses the default handler.
    URL url = new URL(null, "http://127.0.0.1:" + serverForTheConnectOnly() + "/tunnel",
                      new URLStreamHandler() {
      protected URLConnection openConnection(URL u) throws IOException {
        if (Thread.currentThread().getName().equals("PrepareConnectionThread")) {
          polls[0]++;
        }
        return new URL(u.toString()).openConnection();
      }
    });
    Tunnel tunnel = new Tunnel(url, this);
    tunnel.connect("true", false, new Dimension(80, 24), new Dimension(640, 384));
    // Waits up to 5 s for the tunnel to report the lost server.
    for (int i = 0; i < 100 && !disconnected; i++) {
      Thread.sleep(50);
    }
    assertTrue(disconnected);
    // The extra half second lets any further poll be counted before the check.
    Thread.sleep(500);
    // The poll that cannot be opened is the last one tried.
    assertEquals(1, polls[0]);
  }
}
