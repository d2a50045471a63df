// Stand-in for NorveRio's server side, which is not part of this code. It
// serves the page, the JNLP file, the applet's jar and the font and bell
// files; runs each session's command through /bin/sh -c in a pseudo-terminal
// (util-linux script) and carries its input and output over the tunnel's
// requests; and keeps the settings cookie, writing it into the pages it
// serves. Start it in the project's folder, after the build:
//   java -cp target/classes server.TunnelServer [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;

public class TunnelServer {
  private static final String ROOT        = "src/main/webapp";
  private static final String JAR         = "target/norverio.jar";
  private static final int    POLL_MILLIS = 20000;
  private static final String LATIN1      = "ISO-8859-1";

  private static Hashtable sessions = new Hashtable();
  private static Hashtable cookies  = new Hashtable();
  private static int       nextSessionId = 1;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                                                                port), 0);
    server.createContext("/", TunnelServer::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Listening on http://127.0.0.1:" + port + "/");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      byte[] answer;
      if (exchange.getRequestMethod().equals("POST")) {
        answer = tunnel(exchange.getRequestBody().readAllBytes());
      } else {
        answer = file(exchange);
      }
      if (answer == null) {
        exchange.sendResponseHeaders(404, -1);
      } else if (exchange.getRequestMethod().equals("HEAD")) {
        exchange.sendResponseHeaders(200, -1);
      } else {
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
      }
    } catch (Exception e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
    }
    exchange.close();
  }

  // Requests carry numbers as four bytes, high byte first, then a keyword;
  // the connect request carries four numbers and the command.
  private static byte[] tunnel(byte[] request) throws Exception {
    String     text    = new String(request, LATIN1);
    String     keyword = text.length() >= 8 ? text.substring(8) : "";
    ByteBuffer numbers = ByteBuffer.wrap(request);
    Integer    id      = Integer.valueOf(numbers.getInt(0));
    Session    session = (Session)sessions.get(id);
    if (keyword.equals("poll")) {
      byte[] output = session == null ? null : session.poll();
      if (output == null) {
        // The command has ended and its output is drained.
        sessions.remove(id);
        return "closed".getBytes(LATIN1);
      }
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      answer.write("data".getBytes(LATIN1));
      answer.write(output);
      return answer.toByteArray();
    } else if (keyword.startsWith("data")) {
      // Empty keys are the heartbeat.
      if (session != null && request.length > 12) {
        OutputStream keys = session.process.getOutputStream();
        keys.write(request, 12, request.length - 12);
        keys.flush();
      }
      return new byte[0];
    } else if (keyword.equals("disconnect")) {
      if (session != null) {
        session.end();
      }
      sessions.remove(id);
      return new byte[0];
    }
    // connect: columns, rows, pixel width, pixel height, command, NUL
    int    columns = numbers.getInt(0);
    int    rows    = numbers.getInt(4);
    String command = text.substring(16, text.indexOf('\0', 16));
    ProcessBuilder builder = new ProcessBuilder("script", "-qfec",
        "stty rows " + rows + " cols " + columns + "; exec /bin/sh -c '" +
        command.replace("'", "'\\''") + "'", "/dev/null");
    builder.redirectErrorStream(true);
    int sessionId;
    synchronized (sessions) {
      sessionId = nextSessionId++;
    }
    sessions.put(Integer.valueOf(sessionId), new Session(builder.start()));
    ByteBuffer answer = ByteBuffer.allocate(15);
    answer.put("connect".getBytes(LATIN1)).putInt(sessionId).putInt(0);
    return answer.array();
  }

  // Files from where they ship; a query on a page is the settings cookie.
  private static byte[] file(HttpExchange exchange) throws IOException {
    String path  = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    File   file  = path.equals("/norverio.jar") ? new File(JAR) :
                   new File(ROOT, path.equals("/") ? "index.html" : path);
    if (!file.isFile()) {
      return null;
    }
    String type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" :
                  path.endsWith(".jar")  ? "application/java-archive" :
                  path.endsWith(".html") || path.equals("/") ? "text/html" :
                  "application/octet-stream";
    exchange.getResponseHeaders().set("Content-Type", type);
    byte[] content = Files.readAllBytes(file.toPath());
    if (!type.equals("text/html")) {
      return content;
    }
    if (query != null) {
      // "name=value; path=/; expires=...": keep name=value
      String cookie = URLDecoder.decode(query, LATIN1);
      int    end    = cookie.indexOf(';');
      cookie        = end < 0 ? cookie : cookie.substring(0, end);
      int    equals = cookie.indexOf('=');
      if (equals > 0) {
        cookies.put(cookie.substring(0, equals), cookie.substring(equals + 1));
      }
    }
    StringBuffer page = new StringBuffer(new String(content, LATIN1));
    page.append("<!-- COOKIES ");
    for (Object entry : cookies.entrySet()) {
      page.append(((Map.Entry)entry).getKey() + "=" +
                  ((Map.Entry)entry).getValue() + "; ");
    }
    page.append("-->\n");
    return page.toString().getBytes(LATIN1);
  }

  // A command in its pseudo-terminal, and the output not yet polled.
  static class Session implements Runnable {
    final Process                 process;
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private boolean               ended;

    Session(Process process) {
      this.process = process;
      new Thread(this, "Output").start();
    }

    public void run() {
      byte[] buffer = new byte[4096];
      try (InputStream in = process.getInputStream()) {
        int n;
        while ((n = in.read(buffer)) > 0) {
          synchronized (this) {
            output.write(buffer, 0, n);
            notifyAll();
          }
        }
      } catch (IOException e) {
      }
      synchronized (this) {
        ended = true;
        notifyAll();
      }
    }

    // Waits for output a while; null once the command has ended and all
    // of its output is taken.
    synchronized byte[] poll() throws InterruptedException {
      if (output.size() == 0 && !ended) {
        wait(POLL_MILLIS);
      }
      if (output.size() == 0 && ended) {
        return null;
      }
      byte[] data = output.toByteArray();
      output.reset();
      return data;
    }

    void end() {
      process.descendants().forEach(ProcessHandle::destroyForcibly);
      process.destroyForcibly();
    }
  }
}
