/*
 * Tests VT102 writing to a real VectorFontConsole with the large font, shown in a frame. It covers
 * cursor addressing, colours, wrapping, erasing, scroll regions, answers to queries, the
 * character-set maps, key encoding by cursor key type and mode, scrollback, mouse reports and the
 * selection with its clipboard. Screen contents are read straight from the console's buffers; live
 * row r sits at buffer row r + scrollBackLines, after the history.
 */
package com.norverio.console;

import com.norverio.clipboard.Clipboard;
import com.norverio.emulation.UnicodeMap;
import com.norverio.emulation.VT102;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class VT102ConsoleTest {
  private VectorFontConsole console;
  private VT102             vt102;

  @Before
  public void showConsole() throws Exception {
    console = Screen.show("large.vf");
    vt102   = new VT102(console);
  }

  /**
   * Row is a live screen row, shifted past the history rows into the buffer.
   */
  private char attr(int row, int column) {
    return console.consoleAttrBuffer[row + console.scrollBackLines][column];
  }

  @Test
  public void writesTextInColoursWhereTheCursorIsSent() {
    // The large font's cells are 8 by 16 pixels.
    assertEquals(new java.awt.Dimension(8, 16),
                 new java.awt.Dimension(console.cellWidth, console.cellHeight));
    // CUP is one-based: 5;10 puts X at row 4, column 9, and 1;4 puts d just after the coloured c.
    // The plain cell must read 0xF0 and the coloured one 0x21.
    vt102.writeString("ab\033[31;42mc\033[0m\033[5;10HX\033[1;4Hd");
    assertEquals("abcd", Screen.row(console, 0));
    assertEquals(0xF0, attr(0, 0));
    assertEquals(0x21, attr(0, 2));
    assertEquals("         X", Screen.row(console, 4));
    // Past the last column the text wraps onto the next row.
    vt102.writeString("\033[2;1H" + "x".repeat(console.charWidth) + "yz");
    assertEquals("yz", Screen.row(console, 2));
  }

  @Test
  public void erasesAndScrollsInsideTheRegion() {
    vt102.writeString("line1\r\nline2\r\nline3\r\nline4\r\nline5");
    // EL from column 2 leaves "li" on row 0. EL 1 at column 2 of row 4 blanks columns 0 to 2
    // inclusive, leaving three blanks before "e5".
    vt102.writeString("\033[1;3H\033[K\033[5;3H\033[1K");
    assertEquals("li", Screen.row(console, 0));
    assertEquals("   e5", Screen.row(console, 4));
    // Rows 2 to 4 scroll; the rows outside the region stay.
    vt102.writeString("\033[2;4r\033[4;1H\nnew");
    assertEquals("li", Screen.row(console, 0));
    assertEquals("line3", Screen.row(console, 1));
    assertEquals("line4", Screen.row(console, 2));
    assertEquals("new", Screen.row(console, 3));
    assertEquals("   e5", Screen.row(console, 4));
    // ED 2 clears the whole screen, both the first and the last row.
    vt102.writeString("\033[2J");
    assertEquals("", Screen.row(console, 0) + Screen.row(console, 4));
  }

  @Test
  public void answersStatusCursorPositionAndIdentity() {
    // DSR 6 answers with the one-based cursor position, DSR 5 with "all well", and DA and ESC Z
    // with the same identity. The private "?6n" gets no answer.
    assertEquals("\033[3;7R", vt102.writeString("\033[3;7H\033[6n"));
    assertEquals("\033[0n\033[?6c", vt102.writeString("\033[5n\033[c"));
    assertEquals("\033[?6c", vt102.writeString("\033Z"));
    assertEquals("", vt102.writeString("\033[?6n"));
  }

  @Test
  public void mapsGraphicsCodePageAndFontCharacters() {
    // ESC ( 0 puts graphics in G0, and ESC ( B takes it out again. ESC ) 0 puts graphics in G1,
    // and SO and SI switch between G1 and G0.
    vt102.writeString("\033(0lqk\033(Bq\033)0\016x\017x");
    assertEquals("\u250C\u2500\u2510q\u2502x", Screen.row(console, 0));
    vt102.writeString("\r\n\033(U\u00C4\u00DB\033(K\uF041A\033(B");
    assertEquals("\u2500\u2588AA", Screen.row(console, 1));
  }

  @Test
  public void shippedFontsHoldEveryCharacterTheMapsGive() throws Exception {
    // Each font needs the replacement glyph, plus a glyph for every printable character the maps
    // give. c - 0x1F runs from 0x01 to 0xE0, reaching the code page's symbols for control codes.
    for (String name : new String[] { "large.vf", "medium.vf", "small.vf" }) {
      VectorFont font = VectorFont.getSharedFont(
          new File("src/main/webapp/fonts/" + name).toURI().toURL());
      assertNotNull(font.getFontData().get(new Character('\uFFFD')));
      for (int c = 0x20; c < 0x100; c++) {
        char[] mapped = { UnicodeMap.Latin1Map[c], UnicodeMap.VT100GraphicsMap[c],
                          UnicodeMap.CodePage437Map[c], UnicodeMap.CodePage437Map[c - 0x1F] };
        for (char m : mapped) {
          if (m >= 0x20 && (m < 0x7F || m >= 0xA0)) {
            assertNotNull(name + " " + Integer.toHexString(m),
                          font.getFontData().get(new Character(m)));
          }
        }
      }
    }
  }

  /**
   * Writes the bytes to a temporary file, deleted at exit, and returns its URL for getSharedFont.
   */
  private static URL font(byte[] data) throws Exception {
    File file = File.createTempFile("font", ".vf");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
    return file.toURI().toURL();
  }

  @Test
  public void rejectsMissingAndShortFontFiles() throws Exception {
    // getSharedFont returns null both for a URL it cannot read and for a file that ends early.
    assertNull(VectorFont.getSharedFont(new URL("file:/nonexistent/font.vf")));
    // Two glyphs promised, one given.
    assertNull(VectorFont.getSharedFont(
        font(new byte[] { 8, 16, 13, 0, 2, 0, 'A', 0x12, (byte)0xB5 })));
  }

  @Test
  public void drawsWhatAFontWithoutAReplacementGlyphLacksAsBlank() throws Exception {
    // One glyph, 'A', a 3x4 block at (1,2).
    console = Screen.show(font(new byte[] { 8, 16, 13, 0, 1, 0, 'A', 0x12, (byte)0xB5 }));
    new VT102(console).writeString("AB");
    BufferedImage image = new BufferedImage(console.getPixelSize().width,
                                            console.getPixelSize().height,
                                            BufferedImage.TYPE_INT_RGB);
    console.paint(image.getGraphics());
    // x = 10 lies in the second 8-pixel cell, where B has no glyph and shows the background; x = 2
    // in the first cell falls inside A's block.
    assertEquals(image.getRGB(0, 0), image.getRGB(8 + 2, 3));
    assertNotEquals(image.getRGB(0, 0), image.getRGB(2, 3));
  }

  @Test
  public void keysFollowTheCursorKeyType() {
    // The same key encodes differently for each cursor key type, and a key a type has no sequence
    // for gives null.
    vt102.setCursorKeyType(VT102.VT102);
    assertEquals("\001", vt102.parseKeyCode(Event.HOME, 0));
    assertEquals("\033OP", vt102.parseKeyCode(Event.F1, 0));
    assertNull(vt102.parseKeyCode(Event.INSERT, 0));
    vt102.setCursorKeyType(VT102.ANSI);
    assertNull(vt102.parseKeyCode(Event.F1, 0));
    assertEquals("\033[L", vt102.parseKeyCode(Event.INSERT, 0));
    vt102.setCursorKeyType(VT102.XTERM);
    assertEquals("\033OH", vt102.parseKeyCode(Event.HOME, 0));
    // Shift adds the modifier parameter 2 to xterm's F5.
    assertEquals("\033[15;2~", vt102.parseKeyCode(Event.F5, Event.SHIFT_MASK));
    vt102.setCursorKeyType(VT102.XTERM_COLOR);
    assertEquals("\004", vt102.parseKeyCode(Event.DELETE, 0));
    vt102.setCursorKeyType(VT102.LINUX);
    assertEquals("\033[1~", vt102.parseKeyCode(Event.HOME, 0));
    assertEquals("\033[[A", vt102.parseKeyCode(Event.F1, 0));
  }

  @Test
  public void keysFollowModifiersAndModes() {
    // Ctrl and Alt change the arrows, and Shift+Tab gives the back tab.
    assertEquals("\033[5A", vt102.parseKeyCode(Event.UP, Event.CTRL_MASK));
    assertEquals("\033b", vt102.parseKeyCode(Event.LEFT, Event.ALT_MASK));
    assertEquals("\033[Z", vt102.parseKeyCode(Event.TAB, Event.SHIFT_MASK));
    // Backspace sends DEL until setBackspaceType(false) switches it to BS.
    assertEquals("\177", vt102.parseKeyCode(Event.BACK_SPACE, 0));
    vt102.setBackspaceType(false);
    assertEquals("\010", vt102.parseKeyCode(Event.BACK_SPACE, 0));
    // Plain characters give null, so keyDown sends them itself.
    assertNull(vt102.parseKeyCode('a', 0));
    assertEquals("\015", vt102.parseKeyCode(Event.ENTER, 0));
    assertEquals("\012", vt102.parseKeyCode(Event.ENTER, Event.CTRL_MASK));
    // Line feed mode makes Enter send CR LF, ?1h switches the cursor keys to application mode, and
    // ESC = does the same for the keypad.
    vt102.writeString("\033[20h\033[?1h");
    assertEquals("\015\012", vt102.parseKeyCode(Event.ENTER, 0));
    assertEquals("\033OA", vt102.parseKeyCode(Event.UP, 0));
    vt102.writeString("\033=");
    assertEquals("\033OM", vt102.parseKeyCode(Event.ENTER, 0));
  }

  @Test
  public void shiftPageUpScrollsThroughTheHistory() {
    // 40 lines overflow the screen, so the history fills.
    for (int i = 0; i < 40; i++) {
      vt102.writeString("line" + i + "\r\n");
    }
    int live = console.scrollBackLines;
    assertTrue(live > 0);
    // Shift+PgUp is handled locally and returns null. It moves the view one screen up into the
    // history, and the scrollbar follows.
    assertNull(vt102.parseKeyCode(Event.PGUP, Event.SHIFT_MASK));
    assertEquals(live - console.charHeight, console.scrollOffset);
    assertEquals(console.scrollOffset, console.getScrollbar().getValue());
    assertNull(vt102.parseKeyCode(Event.PGDN, Event.SHIFT_MASK));
    assertEquals(live, console.scrollOffset);
  }

  @Test
  public void reportsMouseButtonsAndModifiersWhenAsked() {
    // processMouseEvent takes buffer rows, so the top live row is scrollBackLines. Reports start
    // only after ?1000h.
    int top = console.scrollBackLines;
    assertNull(console.processMouseEvent(Event.MOUSE_DOWN, 0, top, 0, 1, 1));
    vt102.writeString("\033[?1000h");
    assertEquals("\033[M !!",
                 console.processMouseEvent(Event.MOUSE_DOWN, 0, top, 0, 1, 1));
    // A report is ESC [ M, then button code + 32, column + 33 and row + 33. The right button gives
    // code 2 and Ctrl adds 16; column 2 gives 35 and row 1 gives 34.
    assertEquals("\033[M" + (char)(2 + 16 + 32) + (char)(2 + 33) + (char)(1 + 33),
                 console.processMouseEvent(Event.MOUSE_DOWN, 2, top + 1,
                                           Event.CTRL_MASK, 4, 2));
    // A release reports code 3 whatever the button, which gives '#'.
    assertEquals("\033[M#!!",
                 console.processMouseEvent(Event.MOUSE_UP, 0, top, 0, 1, 1));
    // Shift keeps the mouse for the local selection.
    assertNull(console.processMouseEvent(Event.MOUSE_DOWN, 0, top,
                                         Event.SHIFT_MASK, 1, 1));
  }

  @Test
  public void copiesTheSelectionWithItsBlankRowsAndPastesIt() {
    // The internal clipboard is used, so the system clipboard stays untouched.
    Clipboard.getSystemClipboard().enableNativeClipboard(false);
    vt102.writeString("a\r\n\r\nb c");
    int top = console.scrollBackLines;
    console.processMouseEvent(Event.MOUSE_DOWN, 0, top, 0, 1, 1);
    // A selection sends nothing to the command, so drag and release return empty text.
    assertEquals("", console.processMouseEvent(Event.MOUSE_DRAG, 2, top + 2, 0, 1, 1));
    assertEquals("", console.processMouseEvent(Event.MOUSE_UP, 2, top + 2, 0, 1, 1));
    assertEquals("a\n\nb c", Clipboard.getSystemClipboard().getContents(null));
    // The middle button pastes, with control characters as blanks.
    Clipboard.getSystemClipboard().setContents("x\001y\n", null);
    // On release, the middle button returns the clipboard text to be sent.
    assertEquals("x y\n", console.processMouseEvent(Event.MOUSE_UP, 0, top, 0, 2, 1));
  }

  @Test
  public void aNativeSelectionIsDroppedWhenAnotherOwnerCopies() {
    Clipboard clipboard = Clipboard.getSystemClipboard();
    clipboard.enableNativeClipboard(true);
    try {
      vt102.writeString("abc");
      int top = console.scrollBackLines;
      console.processMouseEvent(Event.MOUSE_DOWN, 0, top, 0, 1, 1);
      console.processMouseEvent(Event.MOUSE_DRAG, 2, top, 0, 1, 1);
      console.processMouseEvent(Event.MOUSE_UP, 2, top, 0, 1, 1);
      // Selected cells carry the SELECTED bit in their attribute.
      assertEquals(Console.SELECTED, attr(0, 1) & Console.SELECTED);
      // Another owner taking the clipboard clears the selection's highlight.
      clipboard.setContents("other", (cb, text) -> { });
      assertEquals(0, attr(0, 1) & Console.SELECTED);
    } finally {
      // The clipboard is shared across tests, so internal mode is restored even when an assertion
      // fails.
      clipboard.enableNativeClipboard(false);
    }
  }
}
