package com.norverio;

import com.norverio.clipboard.Clipboard;
import com.norverio.console.Console;
import com.norverio.console.VectorFontConsole;
import com.norverio.dialogs.ConfigurationDialog;
import com.norverio.emulation.VT102;
import com.norverio.persistent.Configuration;
import com.norverio.tunnel.GuiObject;
import com.norverio.tunnel.Tunnel;
import com.norverio.tunnel.TunnelException;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;

/**
 * The applet: a VT102 on a VectorFontConsole, talking to a command on the web server through a
 * Tunnel. Parameters: "tunnel", the URL of the server's program relative to the code base;
 * "command", what it runs; "frame", the frame in which the settings are saved.
 */
public class NorveRio extends Applet implements GuiObject {
  // Indexed by the dialog's LARGE, MEDIUM and SMALL.
  private static final String FONTS[] = { "fonts/large.vf",
                                          "fonts/medium.vf",
                                          "fonts/small.vf" };
  // Indexed by the dialog's terminal types.
  private static final String TERMS[] = { "linux", "ansi", "vt102",
                                          "xterm", "xterm-color" };
  // The dialog numbers ANSI 1 and VT 102 2, VT102 the other way round.
  private static final int CURSOR_KEYS[] = { VT102.LINUX, VT102.ANSI,
                                             VT102.VT102, VT102.XTERM,
                                             VT102.XTERM_COLOR };
  private static final String BELL = "bell.au";

  private Console             console;
  private VT102               vt102;
  private Tunnel              tunnel;
  private ConfigurationDialog configurationDialog;
  private Button              preferences;
  private AudioClip           bell;
  private String              terminalType;
  private int                 cursorKeyType;
  private boolean             backspaceSendsDelete;
  /**
   * Starting at UNKNOWN makes the first setFontSize build a console, whatever size it asks for.
   */
  private int                 fontSize = ConfigurationDialog.UNKNOWN;
  private int                 bellType;
  private boolean             reverse;

  public void init() {
    // The console goes in the centre and its scrollbar to the east later, in setFontSize; the
    // south holds only the Preferences button.
    setLayout(new BorderLayout());
    preferences = new Button("Preferences...");
    add("South", preferences);
    // The dialog applies the saved settings, and so makes the console.
    configurationDialog = new ConfigurationDialog(this,
        new Configuration("NorveRio", getAppletContext(), getDocumentBase(),
                          getParameter("frame")));
  }

  public void start() {
    // The console learns its size when it is first laid out on the screen.
    while (console.getCharSize() == null) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}
    }
    try {
      tunnel = new Tunnel(new URL(getCodeBase(), getParameter("tunnel")),
                          this);
      // The server runs the command through /bin/sh -c.
      tunnel.connect("TERM=" + terminalType + " " + getParameter("command"),
                     false, console.getCharSize(), console.getPixelSize());
    } catch (Exception e) {
      // TunnelException, or a tunnel URL that is no URL
      vt102.writeString("\r\n" + e.getMessage() + "\r\n");
    }
  }

  public void stop() {
    try {
      // Exceptions are dropped here, including the one from calling disconnect on a tunnel that
      // start never made.
      tunnel.disconnect();
    } catch (Exception e) {}
  }

  public void destroy() {
    configurationDialog.dispose();
  }

  public boolean handleEvent(Event event) {
    if (event.target == preferences && event.id == Event.ACTION_EVENT) {
      configurationDialog.show();
      return true;
    }
    if (event.target == console && (event.id == Event.MOUSE_DOWN ||
                                    event.id == Event.MOUSE_DRAG ||
                                    event.id == Event.MOUSE_UP)) {
      if (event.id == Event.MOUSE_DOWN) {
        console.requestFocus();
      }
      // The event comes in the applet's coordinates.
      Dimension chars  = console.getCharSize();
      Dimension pixels = console.getPixelSize();
      Point     origin = console.location();
      // Cell width is pixel width over columns: 640 pixels over 80 columns gives 8, so x 20 past
      // the origin is column 2. floorDiv puts a point left of the console at -1, not 0.
      int column = Math.floorDiv(event.x - origin.x,
                                 pixels.width / chars.width);
      // Adding the scrollbar value gives a row in the buffer, history included, not a row of the
      // visible screen.
      int row    = Math.floorDiv(event.y - origin.y,
                                 pixels.height / chars.height) +
                   console.getScrollbar().getValue();
      // Old-style events mark the middle button as Alt, the right as Meta,
      // so those masks tell the button and not a key.
      int button = (event.modifiers & Event.ALT_MASK)  != 0 ? 2 :
                   (event.modifiers & Event.META_MASK) != 0 ? 4 : 1;
      // The button was read from Alt and Meta above, so those bits are cleared before the console
      // sees the keys.
      submit(console.processMouseEvent(event.id, column, row,
                                       event.modifiers & ~(Event.ALT_MASK |
                                                           Event.META_MASK),
                                       button, event.clickCount));
      return true;
    }
    return super.handleEvent(event);
  }

  public boolean keyDown(Event event, int key) {
    String s = vt102.parseKeyCode(key, event.modifiers);
    // parseKeyCode gives null for plain characters, so those are sent as themselves. A KEY_ACTION
    // key with no sequence sends nothing.
    if (s == null && event.id == Event.KEY_PRESS &&
        key != KeyEvent.CHAR_UNDEFINED) {
      // With meta mode on, Alt or Meta sends ESC before the character: Alt-y becomes "\033y".
      s = ((event.modifiers & (Event.ALT_MASK | Event.META_MASK)) != 0 &&
           vt102.getMetaMode() ? "\033" : "") + (char)key;
    }
    submit(s);
    return true;
  }

  private void submit(String s) {
    // Nothing is sent for null or empty text. A failed send is dropped, so keys typed then are
    // lost.
    if (s != null && s.length() > 0) {
      try {
        tunnel.submitText(s);
      } catch (TunnelException e) {}
    }
  }

//
// Interface GuiObject methods - called from the tunnel
//

  public void receiveDataEvent(String data) {
    // Status and cursor-position answers go back to the command.
    submit(vt102.writeString(data));
  }

  public void disconnectEvent() {
    vt102.writeString("\r\nThe session has ended.\r\n");
  }

//
// Settings - called from the ConfigurationDialog
//

  public void setTerminalType(int type) {
    // Read only in start, in the TERM= prefix, so a change takes effect at the next connect.
    terminalType = TERMS[type];
  }

  public void setCursorKeyType(int type) {
    cursorKeyType = CURSOR_KEYS[type];
    applySettings();
  }

  public void setBackspaceType(int type) {
    backspaceSendsDelete = type == ConfigurationDialog.DELETE;
    applySettings();
  }

  public void setFontSize(int size) {
    // A repeated size keeps the console and its screen contents.
    if (size == fontSize) {
      return;
    }
    // The new console is built before the old one is removed, so a failure leaves the old one in
    // place.
    Console previous = console;
    try {
      console = new VectorFontConsole(Console.DEFAULT_SCROLLBACK, false,
                                      new URL(getCodeBase(), FONTS[size])) {
        public void displayStatus(String status) {
          showStatus(status);
        }

        public void beep() {
          if (bellType == ConfigurationDialog.FANCY) {
            bell.play();
          } else {
            super.beep();
          }
        }
      };
    } catch (IOException e) {
      // A font that cannot be read keeps the console there is; with none,
      // the applet cannot start.
      if (previous == null) {
        throw new RuntimeException(e.toString());
      }
      showStatus(e.getMessage());
      return;
    }
    // Set only after the font was read, so a size that failed is tried again next time.
    fontSize = size;
    if (previous != null) {
      remove(previous);
      remove(previous.getScrollbar());
    }
    // A fresh VT102 starts with default modes, so the settings are applied again below.
    vt102 = new VT102(console);
    add("Center", console);
    add("East", console.getScrollbar());
    // Laying out the new console gives it its size, which start waits for.
    validate();
    applySettings();
  }

  public void setBellType(int type) {
    bellType = type;
    // The clip is loaded once, and kept when another bell type is chosen.
    if (type == ConfigurationDialog.FANCY && bell == null) {
      bell = getAudioClip(getCodeBase(), BELL);
    }
    applySettings();
  }

  public void setClipboardType(int type) {
    // The clipboard is shared by all consoles, so this does not wait for applySettings.
    Clipboard.getSystemClipboard().enableNativeClipboard(
                                     type == ConfigurationDialog.NATIVE);
  }

  public void setVideoMode(int mode) {
    reverse = mode == ConfigurationDialog.REVERSE;
    applySettings();
  }

  // Hands the settings to the console and its VT102, once they exist.
  private void applySettings() {
    // The dialog may call the setters before any console exists. Their values are kept in fields
    // until setFontSize builds one.
    if (vt102 != null) {
      vt102.setCursorKeyType(cursorKeyType);
      vt102.setBackspaceType(backspaceSendsDelete);
      console.setBellType(bellType == ConfigurationDialog.VISUAL);
      console.setReverse(reverse);
    }
  }
}
