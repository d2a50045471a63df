/*
 * Drives the whole applet inside a real AWT frame, with TestContext as its page, against a tunnel
 * server that the class starts once on a free port. Each test builds the applet through
 * startApplet, which runs init on the event thread. It then changes settings through the
 * Preferences dialog, finding combo boxes and buttons by their labels, and feeds keys and clicks
 * to the console as old-style events. Results come back as screen text read through Screen, as the
 * status, bells and documents that the context records, and from the system clipboard. closeApplet
 * stops the applet and disposes of the frame after every test.
 */
package com.norverio;

import com.norverio.console.Console;
import com.norverio.console.Screen;
import com.norverio.dialogs.ComboBox;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.norverio.tunnel.TunnelTest.freePort;
import static org.junit.Assert.*;

public class NorveRioTest {
  /**
   * Shared by all tests: the server listens here for the whole class, and code bases built from it
   * reach both the fonts and the tunnel.
   */
  private static int  port;
  private NorveRio    applet;
  private TestContext context;
  private Frame       frame;

  // The server stand-in serves the fonts and runs the commands.
  @BeforeClass
  public static void startServer() throws Exception {
    port = freePort();
    server.TunnelServer.main(new String[] { "" + port });
  }

  /**
   * The code base resolves the tunnel and font paths, and the document base is index.html beside
   * it. The "frame" parameter is set because init hands it to Configuration.
   */
  private void startApplet(URL codeBase, String tunnel, String command)
      throws Exception {
    context = new TestContext(codeBase, new URL(codeBase, "index.html"));
    context.parameters.put("tunnel", tunnel);
    context.parameters.put("command", command);
    context.parameters.put("frame", "_self");
    // The stub is set before init, so getParameter, getCodeBase and getAppletContext answer from
    // the context.
    applet = new NorveRio();
    applet.setStub(context);
    frame  = new Frame("NorveRio");
    frame.add("Center", applet);
    // The frame is shown before init adds the console, so the console gets laid out and learns its
    // size, which start waits for.
    frame.reshape(0, 0, 640, 400);
    frame.show();
    // The host, as the AWT, calls the applet on the event thread.
    EventQueue.invokeAndWait(applet::init);
  }

  /**
   * Fonts load from the webapp directory on disk. The tunnel URL names a port that freePort has
   * just found unused, so connecting fails and the command "true" never runs.
   */
  private void startWithoutServer() throws Exception {
    startApplet(new File("src/main/webapp/").toURI().toURL(),
                "http://127.0.0.1:" + freePort() + "/tunnel", "true");
  }

  @After
  public void closeApplet() {
    // Tests that never call start still end here; NorveRio.stop catches whatever disconnect
    // throws.
    applet.stop();
    frame.dispose();
  }

  /**
   * Returns the console the applet holds now, so after a font change it is the new one. It waits,
   * for Screen.waitForSize's limit at most, until the console has a size, and returns null if
   * there is no console.
   */
  private Console console() throws Exception {
    for (Component component : applet.getComponents()) {
      if (component instanceof Console) {
        Screen.waitForSize((Console) component);
        return (Console) component;
      }
    }
    return null;
  }

  /**
   * A Button matches on its own label. Any other match is taken as a Container whose first child
   * is a Label, which is how the dialog's ComboBoxes are found by their caption. Returns null when
   * nothing matches.
   */
  private static Component find(Container container, Class type, String label) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) &&
          (component instanceof Button ? ((Button) component).getLabel() :
           ((Label) ((Container) component).getComponent(0)).getText()).equals(label)) {
        return component;
      }
    }
    return null;
  }

  /**
   * invokeAndWait makes the action's handler, such as showing the dialog, finish before press
   * returns.
   */
  private static void press(Component button) throws Exception {
    EventQueue.invokeAndWait(() ->
        button.postEvent(new Event(button, Event.ACTION_EVENT, null)));
  }

  // Opens the Preferences, picks entries by label, and closes with a button.
  private void preferences(String button, String... choices) throws Exception {
    press(find(applet, Button.class, "Preferences..."));
    Frame dialog = null;
    // The dialog is looked up by title among all frames; if several are showing, the last one
    // listed wins.
    for (Frame f : Frame.getFrames()) {
      if (f.getTitle().equals("Preferences...") && f.isShowing()) {
        dialog = f;
      }
    }
    Container panel = (Container) dialog.getComponent(0);
    // Choices come in pairs of caption and entry, for example "Font size:", "Small".
    for (int i = 0; i < choices.length; i += 2) {
      ((ComboBox) find(panel, ComboBox.class, choices[i])).setLabel(choices[i + 1]);
    }
    press(find(panel, Button.class, button));
  }

  /**
   * Posts a key event with the given id, KEY_PRESS or KEY_ACTION, to the console; the event climbs
   * to the applet and reaches keyDown there.
   */
  private void type(int id, int key, int modifiers) throws Exception {
    Console console = console();
    console.postEvent(new Event(console, 0, id, 0, 0, key, modifiers));
  }

  /**
   * Aims at the centre of a cell. With 8-pixel cells, column 6 gives x = 48 + 4 = 52.
   * Component.postEvent adds the console's location as the event climbs to the applet, and
   * NorveRio.handleEvent subtracts it again.
   */
  private void mouse(int id, int column, int row, int modifiers) throws Exception {
    Console console = console();
    int w = console.getPixelSize().width  / console.getCharSize().width;
    int h = console.getPixelSize().height / console.getCharSize().height;
    console.postEvent(new Event(console, 0, id, column * w + w / 2, row * h + h / 2,
                                0, modifiers));
  }

  /**
   * The command switches off line buffering and echo, sets the window title to "title", turns
   * mouse reports on and prints "ready". It then dumps exactly 11 input bytes through od, and
   * prints TERM and the column count.
   */
  @Test
  public void runsTheCommandWithTheChosenSettings() throws Exception {
    startApplet(new URL("http://127.0.0.1:" + port + "/"), "tunnel",
                "stty -icanon -echo min 1; printf '\\033]0;%s\\007\\033[?1000h' title;" +
                " echo ready; head -c 11 | od -An -c; echo $TERM; tput cols");
    // The settings are chosen before start, because start builds the TERM assignment from the
    // terminal type.
    preferences("OK", "Terminal type:", "XTerm", "Cursor keys:", "VT 102",
                "Backspace sends:", "Backspace");
    applet.start();
    Console console = console();
    Screen.waitFor(console, "ready");
    // The title sequence reaches the page's status line.
    assertEquals("title", context.status);
    type(Event.KEY_ACTION, Event.HOME, 0);
    type(Event.KEY_PRESS, Event.BACK_SPACE, 0);
    type(Event.KEY_PRESS, 'x', 0);
    type(Event.KEY_PRESS, 'y', Event.ALT_MASK);
    // The middle button, which old-style events mark as Alt
    mouse(Event.MOUSE_DOWN, 0, 0, Event.ALT_MASK);
    // Once the 11th byte arrives, head returns, and the command prints its last lines and exits,
    // which ends the session.
    String screen = Screen.waitFor(console, "The session has ended.");
    // The 11 bytes are: Home as \001 (1), Backspace as \b (1), x (1), Alt+y as ESC y (2), and the
    // middle-button press at column 0, row 0 as ESC [ M with three '!' (6).
    assertTrue(screen, screen.contains("001  \\b   x 033   y 033   [   M   !   !   !\n" +
                                       "xterm\n" +
                                       console.getCharSize().width + "\n"));
    assertTrue(screen, screen.contains("The session has ended."));
  }

  @Test
  public void showsAConnectThatFails() throws Exception {
    // start writes the connection failure's message onto the console in place of output.
    startWithoutServer();
    applet.start();
    assertTrue(Screen.text(console()).contains("Cannot open connection"));
  }

  /**
   * The large font has 8-pixel cells. Cancel must keep the console, while OK with Small must
   * replace it with one whose cells are 6 pixels wide.
   */
  @Test
  public void appliesPreferencesOnOkAndSavesThemOnSave() throws Exception {
    startWithoutServer();
    Console large = console();
    assertEquals(8, large.getPixelSize().width / large.getCharSize().width);
    preferences("Cancel", "Font size:", "Small", "Video mode:", "White On Black");
    assertSame(large, console());

    preferences("OK", "Font size:", "Small", "Video mode:", "White On Black",
                "Bell type:", "Audio");
    Console small = console();
    assertNotSame(large, small);
    assertEquals(6, small.getPixelSize().width / small.getCharSize().width);
    BufferedImage image = new BufferedImage(small.getPixelSize().width,
                                            small.getPixelSize().height,
                                            BufferedImage.TYPE_INT_RGB);
    small.paint(image.getGraphics());
    // The cell at column 5, row 5 of the 6-by-12 cells is blank, so its middle pixel shows the
    // background, black in White On Black.
    assertEquals(0, image.getRGB(6 * 5 + 3, 12 * 5 + 6) & 0xFFFFFF);
    // With the Audio bell, BEL plays the context's clip, which counts in bells. Nothing is saved
    // before Save is pressed.
    applet.receiveDataEvent("\007");
    assertEquals(1, context.bells);
    assertTrue(context.shown.isEmpty());

    preferences("Save");
    assertEquals(1, context.shown.size());
    // Save shows one document: the document base followed by a query.
    assertTrue(context.shown.elementAt(0).toString()
                 .startsWith(context.documentBase + "?"));
  }

  @Test
  public void keepsTheConsoleWhenAFontCannotBeRead() throws Exception {
    // The code base holds only the large font. init must load it, or with no console yet the
    // applet would throw.
    File codeBase = Files.createTempDirectory("codebase").toFile();
    new File(codeBase, "fonts").mkdir();
    Files.copy(new File("src/main/webapp/fonts/large.vf").toPath(),
               new File(codeBase, "fonts/large.vf").toPath());
    startApplet(codeBase.toURI().toURL(), "tunnel", "true");
    Console large = console();
    preferences("OK", "Font size:", "Small");
    // Reading the small font fails, so the old console stays and the error becomes the status.
    assertSame(large, console());
    assertTrue(context.status, context.status.startsWith("Failed to read font: "));
  }

  @Test
  public void selectionReachesTheNativeClipboard() throws Exception {
    startWithoutServer();
    // Choosing Native, and choosing it again, leaves another program's text there.
    Toolkit.getDefaultToolkit().getSystemClipboard()
      .setContents(new StringSelection("theirs"), null);
    // Choosing Native twice must not overwrite another program's clipboard text.
    preferences("OK", "Clipboard type:", "Native");
    preferences("OK");
    assertEquals("theirs", Toolkit.getDefaultToolkit().getSystemClipboard()
                             .getData(DataFlavor.stringFlavor));
    applet.receiveDataEvent("copy me");
    // Dragging over columns 0 to 6 of row 0 selects the 7 characters of "copy me".
    mouse(Event.MOUSE_DOWN, 0, 0, 0);
    mouse(Event.MOUSE_DRAG, 6, 0, 0);
    mouse(Event.MOUSE_UP, 6, 0, 0);
    assertEquals("copy me", Toolkit.getDefaultToolkit().getSystemClipboard()
                              .getData(DataFlavor.stringFlavor));
    // Back to Internal, the system clipboard is released.
    preferences("OK", "Clipboard type:", "Internal");
    // Switching back to Internal clears the system clipboard, which then reads as empty text.
    assertEquals("", Toolkit.getDefaultToolkit().getSystemClipboard()
                       .getData(DataFlavor.stringFlavor));
  }
}
