package com.norverio.console;

import java.awt.Frame;
import java.net.URL;

// Test helper: shows a console in a frame and reads back what it holds.
public class Screen {

  static VectorFontConsole show(String font) throws Exception {
    return show(new java.io.File("src/main/webapp/fonts/" + font).toURI().toURL());
  }

  static VectorFontConsole show(URL url) throws Exception {
    VectorFontConsole console = new VectorFontConsole(Console.DEFAULT_SCROLLBACK,
                                                      false, url);
    Frame frame = new Frame();
    frame.add("Center", console);
    frame.reshape(0, 0, 400, 300);
    frame.show();
    waitForSize(console);
    return console;
  }

  public static void waitForSize(Console console) throws InterruptedException {
    // Gives up after 100 waits of 50 ms, 5 seconds, and returns even if the size is still null.
    for (int i = 0; i < 100 && console.getCharSize() == null; i++) {
      Thread.sleep(50);
    }
  }

  // A row of the live screen, NUL cells as spaces, trailing blanks dropped.
  public static String row(Console console, int row) {
    // The buffer holds scrollBackLines rows of history before the live screen.
    return new String(console.consoleCharBuffer[row + console.scrollBackLines])
             .replace('\0', ' ').replaceAll(" +$", "");
  }

  public static String text(Console console) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < console.charHeight; i++) {
      text.append(row(console, i)).append('\n');
    }
    return text.toString();
  }

  // Waits until the screen shows the text, and returns the screen.
  public static String waitFor(Console console, String expected)
      throws InterruptedException {
    // Up to 200 waits of 50 ms, 10 seconds. Returns the screen either way, so a failing assert can
    // show it.
    for (int i = 0; i < 200 && !text(console).contains(expected); i++) {
      Thread.sleep(50);
    }
    return text(console);
  }
}
