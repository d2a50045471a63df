package com.norverio.console;

import com.norverio.clipboard.Clipboard;
import com.norverio.clipboard.ClipboardOwner;
import com.norverio.emulation.VT102;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;

public abstract class Console extends Canvas implements ClipboardOwner {
  private static final boolean useDoubleBuffering = true;

  // In order to speed up performance, we don't repaint the screen on every
  // operation. Instead, we only compute the region that needs to be
  // repainted. This counter sums up the weighted cost of the pending
  // operations.
  private static final int CURSORPOS_WEIGHT = 50;
  private static final int DRAWSTRING_WEIGHT = 1;
  private static final int SCROLL_WEIGHT = 900;
  private static final int CLEAR_WEIGHT = 100;

  // After the weighted cost has exceeded this limit, we flush
  // pending changes to the screen.
  private static final int OPERATIONS_THRESHOLD = 1000;

  // Monitors used to wait for a paint event to start and to finish.
  private Object repaintMonitor = new Object();
  private Object repaintDoneMonitor = new Object();

  // On every fifth flush, wait briefly for the paint event.
  private static final int FLUSH_THRESHOLD = 5;

  // Special attributes for drawing the text cursor.
  private static final char CURSOR_SET_ATTR = 248;
  private static final char CURSOR_XOR_ATTR = 7 | (3 << 4);

  // Map VT100 terminal colors to values that can be processed by the VGA.
  private static final int vgaColors[] = {
     0,  4,  2,  6,
     1,  5,  3,  7,
     8, 12, 10, 14,
     9, 13, 11, 15
  };

  // Default size of the scrollback buffer.
  public static final int DEFAULT_SCROLLBACK = 500;

  // Largest recommended size of the scrollback buffer.
  public static final int MAXIMUM_SCROLLBACK = 2000;

  // Bitmasks for text attributes.
  public static final char REVERSE = 1 << 8;
  public static final char UNDERLINE = 2 << 8;
  public static final char DIM = 4 << 8;
  public static final char BRIGHT = 8 << 8;
  public static final char BLINK = 16 << 8;
  public static final char SELECTED = 32 << 8;

  private VT102 emulator;
  private Clipboard clipboard;
  private Image consoleImage;
  private Graphics consoleGraphics;
  private char[] blanks;
  private Color[] consoleColors;
  private boolean isInvalid;
  private int invalidX;
  private int invalidY;
  private int invalidW;
  private int invalidH;
  private boolean visualBell;
  private int maxScrollBackLines;
  private Scrollbar scrollbar;
  private int operationsCounter;
  private int flushCounter;
  private boolean sizeIsValid;
  private char[][] alternateCharBuffer;
  private char[][] alternateAttrBuffer;
  private boolean isInverted;
  private boolean isAlternateScreen;
  private boolean isReverseVideo;
  private boolean utfEnabled;
  private boolean settingClipboard;
  private boolean isSelected;
  private int selectedX1;
  private int selectedY1;
  private int selectedX2;
  private int selectedY2;

  protected int width = -1;
  protected int height = -1;
  protected int cellWidth;
  protected int cellHeight;
  protected int charWidth = -1;
  protected int charHeight = -1;
  protected boolean cursorVisible = true;
  protected int cursorX;
  protected int cursorY;
  protected char cursorSetAttr = CURSOR_SET_ATTR;
  protected char cursorXORAttr = CURSOR_XOR_ATTR;
  protected boolean isFocused;
  /**
   * Rows 0 to scrollBackLines-1 hold history, and rows scrollBackLines to
   * scrollBackLines+charHeight-1 are the live screen. The view shows rows scrollOffset to
   * scrollOffset+charHeight-1, so scrollOffset == scrollBackLines means the live screen is shown.
   */
  protected char[][] consoleCharBuffer;
  protected char[][] consoleAttrBuffer;
  protected int scrollBackLines;
  protected int scrollOffset;
  ScrollMonitor scrollMonitor;

  abstract void repaintArea(Graphics g,int x,int y,int w,int h);
  abstract void repaintCursorInRectangle(Graphics g,int x,int y,int w,int h);
  abstract Dimension computeFontSize(Graphics g);

  public Console(int maxScrollBackLines, boolean visualBell) {
    this.maxScrollBackLines = maxScrollBackLines;

    this.visualBell = visualBell;
    this.clipboard = Clipboard.getSystemClipboard();

    // Map ANSI colors to RGB values
    consoleColors = new Color[16];
    consoleColors[0]  = Color.black;
    consoleColors[1]  = Color.red;
    consoleColors[2]  = Color.green;
    consoleColors[3]  = Color.yellow;
    consoleColors[4]  = Color.blue;
    consoleColors[5]  = Color.magenta;
    consoleColors[6]  = Color.cyan;
    consoleColors[7]  = Color.lightGray;
    consoleColors[8]  = Color.darkGray;
    consoleColors[15] = Color.white;

    // Compute dark and saturated color variants
    for (int i = 1; i <= 6; ++i) {
      float[] hsb = Color.RGBtoHSB(consoleColors[i].getRed(),
                                   consoleColors[i].getGreen(),
                                   consoleColors[i].getBlue(), null);
      consoleColors[i]   = Color.getHSBColor(hsb[0], hsb[1], (float)(hsb[2] * .7));
      consoleColors[i+8] = Color.getHSBColor(hsb[0], (float)(hsb[1] * .9), hsb[2]);
    }

    // Create scrollbar
    this.scrollbar = new ConsoleScrollbar(this, Scrollbar.VERTICAL);
  }

  public void registerEmulation(VT102 emulator) {
    this.emulator = emulator;

    // If the size has already been initialized, we need to inform the
    // emulator.
    if (sizeIsValid) {
      emulator.setSize(new Dimension(charWidth, charHeight));
    }
  }

  /**
   * Returns null until the first resetConsole.
   */
  public Dimension getCharSize() {
    if (!sizeIsValid) {
      return null;
    }
    return new Dimension(charWidth, charHeight);
  }

  public Dimension getPixelSize() {
    if (!sizeIsValid) {
      return null;
    }
    return new Dimension(width, height);
  }

  public Scrollbar getScrollbar() {
    return scrollbar;
  }

  public void paint(Graphics g) {
    // Wake up flushOperations() to notify it that painting has started.
    synchronized(repaintMonitor) {
      repaintMonitor.notify();
    }

    // Determine the area that needs to be painted.
    Dimension d = size();
    Rectangle clip = g.getClipRect();
    if (clip == null) {
      clip = new Rectangle(0, 0, d.width, d.height);
    }

    synchronized (this) {
      if (d.width != this.width || d.height != this.height) {
        // Re-compute size of screen and reallocate backing store
        resetConsole(g, d.width, d.height);
      }

      // All drawing goes to the off-screen image first.
      Graphics dest = consoleGraphics;
      dest.setPaintMode();

      if (isInvalid) {
        // Clear the areas that were left over after resizing the screen
        Rectangle full = hitClip(clip, 0, charHeight*cellHeight,
                                 width, cellHeight);
        if (full != null) {
          dest.setColor(getBackground());
          dest.fillRect(full.x, full.y, full.width, full.height);
        }

        // The right-margin strip is filled per row with the colors of that row's last column.
        // Consecutive rows with the same attribute share one fillRect.
        full = hitClip(clip, charWidth*cellWidth, 0,
                       cellWidth, charHeight*cellHeight);
        if (full != null) {
          // Draw right margin
          for (int i = scrollOffset; i < scrollOffset + charHeight; ) {
            char attr = consoleAttrBuffer[i][charWidth-1];
            int j = i;
            for (; ++j < scrollOffset + charHeight &&
                   attr == consoleAttrBuffer[j][charWidth-1]; );
            setAttrColors(dest, attr);
            dest.fillRect(charWidth*cellWidth, (i-scrollOffset)*cellHeight,
                          cellWidth, (j-i)*cellHeight);
            i = j;
          }
        }

        {
          // Display the visible portion of the console data
          int x1 = Math.max(0, clip.x / cellWidth);
          int y1 = Math.max(0, clip.y / cellHeight);
          int w  = Math.min(charWidth - x1,
                             (clip.x + clip.width + cellWidth - 1) /
                             cellWidth - x1);
          int h = Math.min(charHeight - y1,
                            (clip.y + clip.height + cellHeight - 1) /
                            cellHeight - y1);
          repaintArea(dest, x1, y1, w, h);

          // Draw current cursor position
          repaintCursorInRectangle(dest, x1, y1, w, h);
        }
      }

      // Repaint the screen
      g.drawImage(consoleImage, 0, 0, width, height, this);

      // Mark all regions as clean again.
      if (isInvalid && invalidX*cellWidth >= clip.x &&
          (invalidX + invalidW)*cellWidth <= clip.x + clip.width &&
          (charHeight*cellHeight <= clip.height ||
           (invalidY - scrollOffset)*cellHeight >= clip.y &&
           (invalidY - scrollOffset + invalidH)*cellHeight <=
           clip.y + clip.height)) {
        isInvalid = false;
      }
    }

    // Wake up invertScreen() to notify it that we are done with painting.
    synchronized(repaintDoneMonitor) {
      repaintDoneMonitor.notify();
    }
  }

  public void update(Graphics g) {
    // Double-buffering does all of the necessary work already
    paint(g);
  }

  /**
   * A size change resets the console at once through the parent's graphics, wiping all content.
   * Without a parent or graphics, paint performs the reset later.
   */
  public void reshape(int x, int y, int w, int h) {
    // First resize the canvas
    super.reshape(x, y, w, h);

    if (width != w || height != h) {
      // If that resulted in a size change, directly resize the screen.
      Component parent = getParent();
      if (parent == null) {
        return;
      }
      Graphics g = parent.getGraphics();
      if (g == null) {
        return;
      }
      // Re-compute size of screen and reallocate backing store
      resetConsole(g, w, h);
      g.dispose();
    }
  }

  public boolean isDoubleBuffered() {
    return useDoubleBuffering;
  }

  /**
   * Flushing waits until a size exists, since cell dimensions are unset before resetConsole.
   */
  public boolean gotFocus(Event event, Object o) {
    // Invalidate the area that has the focus rectangle
    if (!isFocused) {
      isFocused = true;
      invalidateRect(cursorX, cursorY, 1, 1);
      if (sizeIsValid) {
        flushOperations();
      }
    }
    return super.gotFocus(event, o);
  }

  public boolean lostFocus(Event event, Object o) {
    // Invalidate the area that has the focus rectangle
    if (isFocused) {
      isFocused = false;
      invalidateRect(cursorX, cursorY, 1, 1);
      if (sizeIsValid) {
        flushOperations();
      }
    }
    return super.lostFocus(event, o);
  }

  public void setBellType(boolean visualBell) {
    this.visualBell = visualBell;
  }

  /**
   * Flipping isInverted and then asking invertScreen for the opposite value leaves isInverted
   * unchanged. invertScreen still sees a change, so it invalidates everything and waits for the
   * repaint. The new isReverseVideo then takes effect through the XOR in setAttrColors.
   */
  public void setReverse(boolean reverse) {
    if (isReverseVideo == reverse) {
      return;
    }

    isReverseVideo = reverse;
    isInverted = !isInverted;
    invertScreen(!isInverted);
  }

  /**
   * Each invertScreen call waits up to one second for its paint, so the flash lasts about one
   * paint cycle.
   */
  public void beep() {
    if (visualBell) {
      // In visual-bell mode, we don't need an exclusive lock, as we only
      // want to invert and un-invert the screen. As invertScreen() is
      // self-symmetric, we don't really need locks at all, unless we
      // get really bad luck with scheduling.
      invertScreen(!isInverted);
      invertScreen(!isInverted);
    } else {
      // Just beep
      try {
        // Any failure of the toolkit beep is swallowed so it never reaches the caller.
        Toolkit.getDefaultToolkit().beep();
      } catch (Throwable t) {
      }
    }
  }

  public void displayStatus(String status) {
  }

  /**
   * Moves the view one page toward older lines, stopping at row 0, e.g. charHeight 24 at offset 30
   * gives 6.
   */
  public void scrollBack() {
    setScrollOffset(Math.max(0, scrollOffset - charHeight));
    scrollbar.setValue(scrollOffset);
  }

  public void scrollFore() {
    setScrollOffset(Math.min(scrollBackLines, scrollOffset + charHeight));
    scrollbar.setValue(scrollOffset);
  }

  /**
   * The live screen rows move to indices 0 to charHeight-1. invalidY shifts by the same amount so
   * the pending dirty area stays on the same text.
   */
  public void clearScrollBackBuffer() {
    synchronized (this) {
      // Update Scrollbar
      scrollbar.setValues(0, charHeight, 0, charHeight);
      System.arraycopy(consoleCharBuffer, scrollBackLines,
                       consoleCharBuffer, 0, charHeight);
      System.arraycopy(consoleAttrBuffer, scrollBackLines,
                       consoleAttrBuffer, 0, charHeight);
      invalidY -= scrollBackLines;
      scrollBackLines = 0;
      scrollOffset = 0;
      invalidateRect(0, 0, charWidth, charHeight);
      flushOperations();
    }
  }

  /**
   * Discards all text, history, selection and alternate-screen content. Cells become char 0 with
   * attribute 0xF0, which setAttrColors reads as foreground 15 on background 0.
   */
  protected void resetConsole(Graphics g, int w, int h) {
    this.width  = w;
    this.height = h;
    sizeIsValid = true;
    isFocused   = false;

    try {
      consoleImage.flush();
      consoleGraphics.dispose();
    } catch (NullPointerException unused) {
      // No image or graphics context exists yet on the first call.
    }
    consoleImage = createImage(w, h);
    consoleGraphics = consoleImage.getGraphics();
    // Font metrics come from the off-screen image's graphics, not the caller's.
    g = consoleGraphics;
    cursorX = 0;
    cursorY = 0;
    isInverted = false;
    isAlternateScreen = false;
    utfEnabled = false;
    settingClipboard = false;
    isSelected = false;

    Dimension fontSize = computeFontSize(g);
    cellWidth  = fontSize.width;
    cellHeight = fontSize.height;

    // Compute height and width of screen in cell coordinates
    charWidth  = w / cellWidth;
    charHeight = h / cellHeight;

    if (charWidth <= 0) {
      charWidth = 1;
    }
    if (charHeight <= 0) {
      charHeight = 1;
    }
    scrollbar.setValues(0, charHeight, 0, charHeight);
    scrollbar.setLineIncrement(1);
    scrollbar.setPageIncrement(charHeight);

    scrollBackLines = 0;
    scrollOffset    = 0;

    // Update backing store
    blanks                = new char[charWidth];
    consoleCharBuffer     = new char[charHeight + maxScrollBackLines][];
    consoleAttrBuffer     = new char[charHeight + maxScrollBackLines][];
    alternateCharBuffer   = new char[charHeight][];
    alternateAttrBuffer   = new char[charHeight][];
    consoleAttrBuffer[0]  = new char[charWidth];
    for (int i = charWidth; i-- > 0; ) {
      blanks[i]               = 0;
      consoleAttrBuffer[0][i] = 0xF0;
    }

    for (int i = charHeight; i-- > 0; ) {
      consoleCharBuffer[i] = new char[charWidth];
      System.arraycopy(blanks, 0, consoleCharBuffer[i], 0, charWidth);
      if (i > 0) {
        consoleAttrBuffer[i] = new char[charWidth];
        System.arraycopy(consoleAttrBuffer[0], 0, consoleAttrBuffer[i], 0,
                         charWidth);
      }
      alternateCharBuffer[i] = new char[charWidth];
      System.arraycopy(blanks, 0, alternateCharBuffer[i], 0, charWidth);
      alternateAttrBuffer[i] = new char[charWidth];
      System.arraycopy(consoleAttrBuffer[0], 0, alternateAttrBuffer[i], 0,
                       charWidth);
    }

    // The emulator is told last, once the buffers match the new size.
    if (emulator != null) {
      emulator.setSize(new Dimension(charWidth, charHeight));
    }
  }

  /**
   * Intersection of the clip and the given rectangle, or null if they do not overlap. For example,
   * (0,0,100,50) and (90,40,20,20) give (90,40,10,10).
   */
  private Rectangle hitClip(Rectangle clip, int x, int y, int w, int h) {
    int n = Math.min(clip.x + clip.width,  x + w);
    int m = Math.min(clip.y + clip.height, y + h);
    x = Math.max(clip.x, x);
    y = Math.max(clip.y, y);
    w = n - x;
    h = m - y;

    return w <= 0 || h <= 0 ? null : new Rectangle(x, y, w, h);
  }

  /**
   * Zero for both means the default attributes. Each nibble is mapped through vgaColors, e.g. set
   * 0x14 becomes 0x41.
   */
  public void setCursorAttr(int set, int xor) {
    if (set == 0 && xor == 0) {
      set = CURSOR_SET_ATTR;
      xor = CURSOR_XOR_ATTR;
    }
    cursorSetAttr =
      (char)((vgaColors[(set>>4)&15] << 4) | vgaColors[set&15]);
    cursorXORAttr =
      (char)((vgaColors[(xor>>4)&15] << 4) | vgaColors[xor&15]);
  }

  /**
   * Sets the foreground on g and returns the background for the caller to fill. REVERSE swaps only
   * the low three bits, so each brightness bit stays in place, e.g. fg 2 bg 4 becomes fg 4 bg 2.
   * REVERSE with DIM gives black on a bright background.
   */
  Color setAttrColors(Graphics g, char attr) {
    int fg = (attr >> 4) & 15;
    int bg = attr & 15;

    // Swap foreground and background
    if ((attr & REVERSE) != 0) {
      int swap = fg & 7;
      fg = (fg & 8) | (bg & 7);
      bg = (bg & 8) | swap;
      if ((attr & (REVERSE | DIM)) == (REVERSE | DIM)) {
        fg = 0;
        bg |= 8;
      }
    }

    // Set background color
    if ((attr & (REVERSE | DIM)) == DIM) {
      bg = 8;
    } else if ((attr & BRIGHT) != 0) {
      bg |= 8;
    }

    // Toggle the brightness of the foreground for blinking text
    if ((attr & BLINK) != 0) {
      fg ^= 8;
    }

    // Swap black and white when the whole screen is shown inverted
    if (isReverseVideo ^ isInverted) {
      if (fg == 15 || fg == 8) {
        if (bg == 0) {
          bg = 15;
        } else if (bg == 7) {
          bg = 8;
        }
        if (fg == 15) {
          fg = 0;
        } else {
          fg = 7;
        }
      }
    }

    Color fgColor;
    Color bgColor;
    fgColor = consoleColors[fg];
    bgColor = consoleColors[bg];

    if ((attr & SELECTED) != 0) {
      // Darken the color of selected text
      if (fgColor == Color.black) {
        fgColor = Color.darkGray;
      } else {
        float[] hsb = Color.RGBtoHSB(fgColor.getRed(),
                                     fgColor.getGreen(),
                                     fgColor.getBlue(), null);
        fgColor = Color.getHSBColor(hsb[0], hsb[1], (float)(hsb[2] * .5));
      }
    }
    g.setColor(fgColor);
    return bgColor;
  }

  /**
   * Clamped to the range 0 to scrollBackLines. The y of -scrollBackLines cancels the offset
   * invalidateRect adds, so the whole buffer is marked dirty.
   */
  void setScrollOffset(int scrollOffset) {
    synchronized (this) {
      if (scrollOffset < 0) {
        scrollOffset = 0;
      } else if (scrollOffset > scrollBackLines) {
        scrollOffset = scrollBackLines;
      }
      if (scrollOffset != this.scrollOffset) {
        this.scrollOffset = scrollOffset;
        invalidateRect(0, -scrollBackLines, charWidth,
                       scrollBackLines + charHeight);
        flushOperations();
      }
    }
  }

  /**
   * x and y are in screen cells, with row 0 at the top of the live screen and negative rows
   * reaching into history. The result is stored in buffer rows and merged with any pending area,
   * e.g. columns 5-7, then 2-3 on one row, gives x 2, w 6.
   */
  private void invalidateRect(int x, int y, int w, int h) {
    synchronized (this) {
      y += scrollBackLines;
      if (isInvalid) {
        // Expand the area that has been marked as "needs repainting".
        if (x < invalidX) {
          invalidW += invalidX - x;
          invalidX = x;
        }
        if (x + w > invalidX + invalidW) {
          invalidW = x + w - invalidX;
        }
        if (y < invalidY) {
          invalidH += invalidY - y;
          invalidY = y;
        }
        if (y + h > invalidY + invalidH) {
          invalidH = y + h - invalidY;
        }
      } else {
        // Mark a region as needing to be repainted.
        isInvalid = true;
        invalidX  = x;
        invalidY  = y;
        invalidW  = w;
        invalidH  = h;
      }

      // Don't allow the region to extend past the boundaries of the screen.
      if (invalidX < 0) {
        invalidW += invalidX;
        invalidX = 0;
      }
      if (invalidX + invalidW > charWidth) {
        invalidW = charWidth - invalidX;
      }
      if (invalidY < 0) {
        invalidH += invalidY;
        invalidY = 0;
      }
      if (invalidY + invalidH > charHeight + scrollBackLines) {
        invalidH = charHeight + scrollBackLines - invalidY;
      }
      if (invalidW <= 0 || invalidH <= 0) {
        isInvalid = false;
      }
    }
  }

  /**
   * e.g. 20 cursor moves (20 * 50) or one scroll plus 100 characters (900 + 100) reach the 1000
   * threshold.
   */
  private void updateOperationsCounter(int count, int weight) {
    // This function estimates the cost of a particular operation.
    // When the sum exceeds a certain threshold, we will flush all
    // pending operations to the screen.
    operationsCounter += count * weight;
    if (operationsCounter >= OPERATIONS_THRESHOLD) {
      flushOperations();
    }
  }

  public void flushOperations() {
    operationsCounter = 0;

    // Compute location of invalid region in pixels
    int x, y, w, h;
    synchronized (this) {
      if (!isInvalid) {
        return;
      }
      x = invalidX * cellWidth;
      y = (invalidY - scrollOffset) * cellHeight;
      h = invalidH * cellHeight;
      // When the dirty area reaches the last column, the full pixel width is repainted so the
      // right-margin strip is included.
      if (invalidX + invalidW >= charWidth) {
        // Right margin needs to be erased
        w = width;
      } else {
        w = invalidW * cellWidth;
      }
    }

    // On every fifth flush, repaint right away and briefly wait for the
    // paint event.
    if (flushCounter++ >= FLUSH_THRESHOLD) {
      flushCounter = 0;
      // repaint is requested while holding repaintMonitor, so the notify at the start of paint
      // cannot arrive before the wait begins. The wait only lasts up to 1 ms.
      synchronized(repaintMonitor) {
        repaint(x, y, w, h);
        try {
          repaintMonitor.wait(1);
        } catch (InterruptedException evt) {
          // ignore
        }
      }
    } else {
      // Otherwise, just schedule a repaint event and return.
      repaint(50, x, y, w, h);
    }
  }

  public void setCursorVisibility(boolean isVisible) {
    cursorVisible = isVisible;
    invalidateRect(cursorX, cursorY, 1, 1);
  }

  public boolean getCursorVisibility() {
    return cursorVisible;
  }

  /**
   * Cost is counted even when the cursor did not move. Out-of-range positions are clamped to the
   * screen.
   */
  public void setCursorPosition(Point cursor) {
    updateOperationsCounter(1, CURSORPOS_WEIGHT);
    if (cursorX == cursor.x && cursorY == cursor.y) {
      // Nothing to be done, the cursor hasn't moved
      return;
    }
    if (cursorVisible) {
      // First, erase the previous cursor.
      cursorVisible = false;
      invalidateRect(cursorX, cursorY, 1, 1);
      cursorVisible = true;

      // If the cursor has moved across large distances, make sure to
      // repaint immediately. Small movements can be batched.
      if ((Math.abs(cursorX - cursor.x) + 1) *
          (Math.abs(cursorY - cursor.y) + 1) > 200) {
        flushOperations();
      }
    }
    if (cursor.x < 0) {
      cursorX = 0;
    } else if (cursor.x >= charWidth) {
      cursorX = charWidth - 1;
    } else {
      cursorX = cursor.x;
    }
    if (cursor.y < 0) {
      cursorY = 0;
    } else if (cursor.y >= charHeight) {
      cursorY = charHeight - 1;
    } else {
      cursorY = cursor.y;
    }
    if (cursorVisible) {
      // Then, repaint new cursor location
      invalidateRect(cursorX, cursorY, 1, 1);
    }
  }

  /**
   * Cost is counted before the range check. Text only reaches the live screen and is cut at the
   * right edge without wrapping, e.g. "hello" at column 78 of 80 stores "he".
   */
  public void drawString(String str, int x, int y, char attr) {
    int len = str.length();
    updateOperationsCounter(len, DRAWSTRING_WEIGHT);
    if (x < 0 || x >= charWidth || y < 0 || y >= charHeight) {
      return;
    }
    // The selection is cleared first because the text under it changes.
    refreshSelection(false);

    // Remove characters that would draw beyond the right margin
    len = Math.min(len, charWidth - x);
    str.getChars(0, len, consoleCharBuffer[y + scrollBackLines], x);
    for (int i = 0; i < len; i++) {
      consoleAttrBuffer[y + scrollBackLines][x + i] = attr;
    }
    invalidateRect(x, y, len, 1);
  }

  /**
   * Positive scroll values move text right or down, negative values left or up. The source area is
   * shrunk by the scroll distance so the destination stays on screen.
   */
  public void scrollRegion(int x, int y, int w, int h,
                           int scrollHoriz, int scrollVert,
                           char fillAttr) {
    boolean wasCursorVisible = cursorVisible;
    if (wasCursorVisible) {
      setCursorVisibility(false);
    }

    int leftMargin  = scrollHoriz < 0 ? -scrollHoriz : 0;
    int rightMargin = scrollHoriz > 0 ? scrollHoriz : 0;
    int topMargin   = scrollVert < 0 ?-scrollVert : 0;
    int bottomMargin= scrollVert > 0 ? scrollVert : 0;

    // Make sure to test everything inside the linear address space. Too
    // aggressive a scrolling, however, should result in a null-op.
    int right = x + w;
    if (x < leftMargin) {
      x = leftMargin;
    }
    if (right > charWidth - rightMargin) {
      right = charWidth - rightMargin;
    }
    w = right - x;

    boolean isEmpty = w <= 0;

    int bottom = y + h;
    if (y < topMargin) {
      y = topMargin;
    }
    if (bottom > charHeight - bottomMargin) {
      bottom = charHeight - bottomMargin;
    }
    h = bottom - y;
    if (h < 0)  {
      isEmpty = true;
    }

    synchronized(this) {
      if (!isEmpty) {
        // Scroll the actual text.
        int top = y + scrollBackLines;
        if (scrollHoriz == 0 && x == 0 && w == charWidth) {
          // Update the backing buffer more efficiently, if the entire
          // line needs to be scrolled.
          if (scrollVert < 0) {
            // Only a full-screen upward scroll of the main screen moves the top rows into history;
            // every other scroll discards them.
            if (!isAlternateScreen && y == -scrollVert &&
                h == charHeight + scrollVert) {

              // Scrolling the entire visible portion of the screen is common
              // enough, that we should cache the data and use it for scroll-
              // back.
              int lines = scrollBackLines - maxScrollBackLines - scrollVert;
              if (lines > 0) {

                // Only keep a fixed number of lines in the scrollback buffer.
                char[][] attrSwap = new char[lines][];
                System.arraycopy(consoleCharBuffer, 0,
                                 attrSwap, 0, lines);
                System.arraycopy(consoleCharBuffer, lines,
                                 consoleCharBuffer, 0, top + h - lines);
                System.arraycopy(attrSwap, 0,
                                 consoleCharBuffer, top + h - lines, lines);
                System.arraycopy(consoleAttrBuffer, 0,
                                 attrSwap, 0, lines);
                System.arraycopy(consoleAttrBuffer, lines,
                                 consoleAttrBuffer, 0, top + h - lines);
                System.arraycopy(attrSwap, 0,
                                 consoleAttrBuffer, top + h - lines, lines);
                for (int i = top+h; i < maxScrollBackLines+charHeight; i++) {
                  consoleCharBuffer[i] = new char[charWidth];
                  consoleAttrBuffer[i] = new char[charWidth];
                }

                // Limit the maximum number of lines that can be scrolled.
                if (scrollOffset == scrollBackLines) {
                  scrollOffset = maxScrollBackLines;
                } else {
                  scrollOffset -= lines;
                  if (scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                }
                scrollBackLines = maxScrollBackLines;
                invalidateRect(0, -scrollBackLines, charWidth,
                               maxScrollBackLines + charHeight);
              } else {
                // If the view was following the live screen, it keeps following it.
                if (scrollOffset == scrollBackLines) {
                  scrollOffset -= scrollVert;
                }
                scrollBackLines -= scrollVert;
                // These rows become visible for the first time, and resetConsole never allocated
                // them.
                for (int i = top+h; i < top+h-scrollVert; i++) {
                  consoleCharBuffer[i] = new char[charWidth];
                  consoleAttrBuffer[i] = new char[charWidth];
                }
              }

              scrollbar.setValues(scrollOffset, charHeight, 0,
                                  scrollBackLines + charHeight);
            } else {
              // Rotate row arrays instead of copying cells: rows pushed off the top of the region
              // are reused at its bottom, where clearRegion blanks them.
              char[][] attrSwap = new char[-scrollVert][];
              System.arraycopy(consoleCharBuffer, top + scrollVert,
                               attrSwap, 0, -scrollVert);
              System.arraycopy(consoleCharBuffer, top,
                               consoleCharBuffer, top + scrollVert, h);
              System.arraycopy(attrSwap, 0,
                               consoleCharBuffer, top + h + scrollVert,
                               -scrollVert);
              System.arraycopy(consoleAttrBuffer, top + scrollVert,
                               attrSwap, 0, -scrollVert);
              System.arraycopy(consoleAttrBuffer, top,
                               consoleAttrBuffer, top + scrollVert, h);
              System.arraycopy(attrSwap, 0,
                               consoleAttrBuffer, top + h+scrollVert,
                               -scrollVert);
            }
          } else {
            // Rows pushed off the bottom of the region are reused at its top.
            char[][] attrSwap = new char[scrollVert][];
            System.arraycopy(consoleCharBuffer, top + h,
                             attrSwap, 0, scrollVert);
            System.arraycopy(consoleCharBuffer, top,
                             consoleCharBuffer, top + scrollVert, h);
            System.arraycopy(attrSwap, 0,
                             consoleCharBuffer, top, scrollVert);
            System.arraycopy(consoleAttrBuffer, top + h,
                             attrSwap, 0, scrollVert);
            System.arraycopy(consoleAttrBuffer, top,
                             consoleAttrBuffer, top + scrollVert, h);
            System.arraycopy(attrSwap, 0,
                             consoleAttrBuffer, top, scrollVert);
          }
        } else {
          // Partial-width regions copy cells row by row. Upward scrolls go top-down and downward
          // scrolls go bottom-up, so no source row is overwritten before it is read.
          if (scrollVert < 0) {
            for (int i = top; i < top + h; ++i) {
              System.arraycopy(consoleCharBuffer[i], x,
                               consoleCharBuffer[i + scrollVert], x + scrollHoriz, w);
              System.arraycopy(consoleAttrBuffer[i], x,
                               consoleAttrBuffer[i + scrollVert], x + scrollHoriz, w);
            }
          } else {
            for (int i = top + h; i-- > top; ) {
              System.arraycopy(consoleCharBuffer[i], x,
                               consoleCharBuffer[i + scrollVert], x + scrollHoriz, w);
              System.arraycopy(consoleAttrBuffer[i], x,
                               consoleAttrBuffer[i + scrollVert], x + scrollHoriz, w);
            }
          }
        }
        invalidateRect(x + scrollHoriz, y + scrollVert, w, h);
      }

      // Clear the area that has been vacated by the scroll
      fillAttr &= ~UNDERLINE;
      if (scrollHoriz > 0) {
        clearRegion(x, y, scrollHoriz, h, fillAttr);
      } else if (scrollHoriz < 0) {
        clearRegion(x + w + scrollHoriz, y, -scrollHoriz,
                    h, fillAttr);
      }
      if (scrollVert > 0) {
        clearRegion(x, y, w, scrollVert, fillAttr);
      } else if (scrollVert < 0) {
        clearRegion(x, y + h + scrollVert, w,
                    -scrollVert, fillAttr);
      }
    }
    if (wasCursorVisible) {
      setCursorVisibility(true);
    }
    updateOperationsCounter(1, SCROLL_WEIGHT);
  }

  /**
   * Clipped to the live screen. Empty areas return without adding cost. The first row gets the
   * attributes, and the other rows copy them from it.
   */
  public void clearRegion(int x, int y, int w, int h, char attr) {
    int x2 = x + w;
    if (x < 0) {
      x = 0;
    }
    if (x2 > charWidth) {
      x2 = charWidth;
    }
    if ((w = x2 - x) <= 0) {
      return;
    }

    int y2 = y + h;
    if (y < 0) {
      y = 0;
    }
    if (y2 > charHeight) {
      y2 = charHeight;
    }
    if ((h = y2 - y) <= 0) {
      return;
    }

    refreshSelection(false);

    // Set the attributes of the first line of the region
    for (int i = x + w; i-- > x; ) {
      consoleAttrBuffer[y + scrollBackLines][i] = attr;
    }

    // Blank the remaining lines and copy the attributes of the first line
    for (int i = y + h + scrollBackLines; --i > y + scrollBackLines; ) {
      System.arraycopy(blanks, 0, consoleCharBuffer[i], x, w);
      System.arraycopy(consoleAttrBuffer[y + scrollBackLines], x,
                       consoleAttrBuffer[i], x, w);
    }
    System.arraycopy(blanks, 0, consoleCharBuffer[y + scrollBackLines],
                     x, w);

    invalidateRect(x, y, w, h);
    updateOperationsCounter(1, CLEAR_WEIGHT);
  }

  public void invertScreen(boolean invert) {
    if (isInverted == invert) {
      return;
    }
    isInverted = invert;

    invalidateRect(0, -scrollBackLines, charWidth, scrollBackLines +charHeight);

    // Do the paint operation
    synchronized(repaintDoneMonitor) {
      repaint(0, 0, width, charHeight * cellHeight);
      try {
        repaintDoneMonitor.wait(1000);
      } catch (InterruptedException e) {
        // ignored
      }
    }
  }

  public void setUTFEnabled(boolean utfEnabled) {
    this.utfEnabled = utfEnabled;
  }

  /**
   * Swaps row arrays between the live screen and the alternate buffers, so a second call restores
   * the first screen. History is untouched.
   */
  public void enableAlternateScreen(boolean state) {
    if (state == isAlternateScreen) {
      return;
    }

    refreshSelection(false);

    isAlternateScreen = state;
    for (int i = charHeight; i-- > 0; ) {
      char[] attrs = alternateCharBuffer[i];
      alternateCharBuffer[i] = consoleCharBuffer[i + scrollBackLines];
      consoleCharBuffer[i + scrollBackLines] = attrs;

      attrs = alternateAttrBuffer[i];
      alternateAttrBuffer[i] = consoleAttrBuffer[i + scrollBackLines];
      consoleAttrBuffer[i + scrollBackLines] = attrs;
    }
    invalidateRect(0, 0, charWidth, charHeight);
  }

  /**
   * true marks the current selection and false clears it, but only if something is selected.
   * Endpoints are ordered so (x1,y1) comes first, and trailing empty cells of each row are left
   * unmarked.
   */
  private final void refreshSelection(boolean state) {
    synchronized(this) {
      if (state || isSelected) {
        int x1, x2, y1, y2;
        if (selectedY1 < selectedY2 ||
            selectedY1 == selectedY2 && selectedX1 < selectedX2) {
          x1 = selectedX1;
          x2 = selectedX2;
          y1 = selectedY1;
          y2 = selectedY2;
        } else {
          x1 = selectedX2;
          x2 = selectedX1;
          y1 = selectedY2;
          y2 = selectedY1;
        }
        for (int y = y1, x = x1; y <= y2; x = 0, y++) {
          int lastX = y == y2 ? x2 + 1 : charWidth;
          // Find last character that isn't empty
          for (; --lastX >= x && consoleCharBuffer[y][lastX] == 0; ) {
          }
          for (; lastX >= x; lastX--) {
            if (state) {
              consoleAttrBuffer[y][lastX] |=  SELECTED;
            } else {
              consoleAttrBuffer[y][lastX] &= ~SELECTED;
            }
          }
        }
        invalidateRect(0, y1 - scrollBackLines,
                       charWidth, y2 - y1 + 1);
        isSelected = state;
      }
    }
  }

  /**
   * Trailing zero cells are dropped and inner ones become spaces. Rows are joined by newlines with
   * none after the last, and a row with no text adds only its newline.
   */
  private final String getSelection() {
    if (!isSelected) {
      return null;
    }
    int x1, x2, y1, y2;
    if (selectedY1 < selectedY2 ||
        selectedY1 == selectedY2 && selectedX1 < selectedX2) {
      x1 = selectedX1;
      x2 = selectedX2;
      y1 = selectedY1;
      y2 = selectedY2;
    } else {
      x1 = selectedX2;
      x2 = selectedX1;
      y1 = selectedY2;
      y2 = selectedY1;
    }
    StringBuffer selection = new StringBuffer();
    for (int y = y1, x = x1; y <= y2; x = 0, y++) {
      int lastX = y == y2 ? x2 + 1 : charWidth;
      // Find last character that isn't empty
      for (; --lastX >= x && consoleCharBuffer[y][lastX] == 0; ) {
      }
      if (lastX >= x) {
        char[] line = new char[lastX-x+1];
        System.arraycopy(consoleCharBuffer[y], x, line, 0, line.length);
        for (int i = line.length; i-- > 0; ) {
          if (line[i] == 0) {
            line[i] = ' ';
          }
        }
        selection.append(line);
      }
      if (y != y2) {
        selection.append("\n");
      }
    }
    return selection.toString();
  }

  /**
   * Each output char holds one UTF-8 byte, e.g. U+00E9 gives 0xC3 0xA9 and U+20AC gives 0xE2 0x82
   * 0xAC. Surrogate halves are encoded one by one as three bytes each.
   */
  static String toUTF8(String s) {
    StringBuffer copy = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      char ch = s.charAt(i);
      if (ch <= 0x7F) {
        copy.append(ch);
      } else if (ch <= 0x7FF) {
        copy.append((char)(0xC0 |  (ch >>  6)));
        copy.append((char)(0x80 |  (ch & 0x3F)));
      } else {
        copy.append((char)(0xE0 |  (ch >> 12)));
        copy.append((char)(0x80 | ((ch >>  6) & 0x3F)));
        copy.append((char)(0x80 |  (ch & 0x3F)));
      }
    }
    return copy.toString();
  }

  public void lostOwnership(Clipboard clipboard, String contents) {
    // Ignored while this console sets the clipboard itself, so its own copy does not wipe the
    // selection.
    if (!settingClipboard) {
      refreshSelection(false);
      flushOperations();
    }
  }

  /**
   * x is a column and y an absolute buffer row. _y is the live-screen row and row the row within
   * the view. Returns "" when the event was consumed, null when not handled, or otherwise the text
   * to send.
   */
  public String processMouseEvent(int type, int x, int y,
                                  int mods, int button, int cnt) {
    synchronized (this) {
      int _y = y - scrollBackLines;
      int row = y - scrollOffset;
      // The emulator gets the event first only when nothing is selected and the point lies on the
      // live screen. A non-null answer ends handling.
      if (!isSelected && emulator != null) {
        if (x >= 0 && x < charWidth && _y >= 0 && _y < charHeight) {
          // Forward the click event to the emulator
          String rc = emulator.processMouseEvent(type, x, _y,
                                                 mods, button, cnt);
          if (rc != null) {
            return rc;
          }
        }
      }
      switch (type) {
      case Event.MOUSE_DOWN:
        if ((button & 1) != 0 && x >= 0 && x < charWidth &&
            row >= 0 && row < charHeight) {
          refreshSelection(false);
          flushOperations();
          // Only sets the anchor; isSelected stays false until the first drag.
          selectedX2 = selectedX1 = x;
          selectedY2 = selectedY1 = y;
        }
        break;
      case Event.MOUSE_UP:
        if ((button & 1) != 0 && isSelected) {
          String selection = getSelection();
          settingClipboard = true;
          clipboard.setContents(selection, this);
          settingClipboard = false;
          return "";
        } else if ((button & 2) != 0) {
          String s = clipboard.getContents(this);
          if (s == null) {
            return null;
          }
          // With UTF enabled, each char becomes UTF-8 bytes first. Control characters other than
          // LF, CR and TAB, and anything above 0xFF, are sent as spaces.
          if (utfEnabled) {
            s = toUTF8(s);
          }
          StringBuffer copy = new StringBuffer();
          for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (!(ch == 0x0A || ch == 0x0D ||
                  ch == 0x09 || ch >= ' ') ||
                ch > 0xFF) {
              ch = ' ';
            }
            copy.append(ch);
          }
          return copy.toString();
        }
        break;
      case Event.MOUSE_DRAG:
        if ((button & 1) != 0) {
          refreshSelection(false);
          selectedX2 =
            x < 0 ? 0 : x >= charWidth ? charWidth - 1 : x;
          // Dragging above the view selects the row just above it, and dragging below selects the
          // row just below. This lets ScrollMonitor see the end outside the view and scroll toward
          // it. At either end of the buffer the value is clamped.
          selectedY2 =
            row < 0 ? (scrollOffset <= 0 ? 0 : scrollOffset-1) :
              row >= charHeight ? (scrollOffset >= scrollBackLines ?
                                    scrollBackLines + charHeight -1 :
                                   scrollOffset+charHeight) :
              y;
          refreshSelection(true);
          if (scrollMonitor == null) {
            // Start monitor thread, if there isn't one yet
            new ScrollMonitor();
          }
          flushOperations();
          return "";
        }
        break;
      }
    }
    return null;
  }

  // Scrolls the view while a selection is dragged past the screen edge.
  public class ScrollMonitor implements Runnable {
    /**
     * The null check is repeated under the console lock so two drags cannot start two threads.
     */
    public ScrollMonitor() {
      synchronized (Console.this) {
        if (scrollMonitor == null) {
          scrollMonitor = this;
          new Thread(this).start();
        }
      }
    }

    /**
     * Every 80 ms while a selection exists, scrolls the view one row toward the selection end and
     * extends the selection. The thread clears scrollMonitor and exits once nothing is selected.
     */
    public void run() {
      for (;;) {
        synchronized (Console.this) {
          if (!isSelected) {
            scrollMonitor = null;
            return;
          }
          if (selectedY2 < scrollOffset && scrollOffset > 0) {
            if (scrollOffset > 1) {
              refreshSelection(false);
              selectedY2 = scrollOffset - 2;
              refreshSelection(true);
            }
            scrollbar.setValue(scrollOffset - 1);
            setScrollOffset(scrollOffset - 1);
          } else if (selectedY2 >= scrollOffset + charHeight &&
                     scrollOffset < scrollBackLines) {
            if (scrollOffset < scrollBackLines - 1) {
              refreshSelection(false);
              selectedY2 = scrollOffset + charHeight + 1;
              refreshSelection(true);
            }
            scrollbar.setValue(scrollOffset + 1);
            setScrollOffset(scrollOffset + 1);
          }
        }
        try {
          Thread.sleep(80);
        } catch (InterruptedException evt) {
          // Ignore
        }
      }
    }
  }

  // Scrollbar that scrolls the console and forwards key events to it.
  public static class ConsoleScrollbar extends Scrollbar {
    private boolean hasBug;
    final private Console console;
    public ConsoleScrollbar(Console console, int orientation) {
      super(orientation);
      this.console = console;
      String vendor  = System.getProperty("java.vendor");
      String version = System.getProperty("java.version");

      // JDK 1.0 contains a bug in Scrollbar that is somewhat affected by
      // the way we are modifying scrollback values. Keep track of whether
      // this bug is present in the browser's JDK.
      hasBug = vendor.equals("Netscape Communications Corporation") &&
               version.startsWith("1.0");
    }

    public boolean handleEvent(Event event) {
      switch (event.id) {
        case Event.SCROLL_LINE_UP:
        case Event.SCROLL_LINE_DOWN:
        case Event.SCROLL_PAGE_UP:
        case Event.SCROLL_PAGE_DOWN:
        case Event.SCROLL_ABSOLUTE:
          // Every scroll event's argument is taken as the new absolute offset; setScrollOffset
          // clamps it.
          console.setScrollOffset((Integer)event.arg);
          return true;
        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
          if (console.isFocused) {
            return console.handleEvent(event);
          }
      }
      return super.handleEvent(event);
    }

    /**
     * With hasBug set, max is reduced by visible, e.g. 524 with 24 visible passes 500.
     */
    public void setValues(int value, int visible, int min, int max) {
      super.setValues(value, visible, min, hasBug ? max - visible : max);
    }
  }
}
