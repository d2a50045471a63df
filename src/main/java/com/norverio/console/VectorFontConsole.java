package com.norverio.console;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

public class VectorFontConsole extends Console {
  private   VectorFont vectorFont;
  private   Hashtable  fontData;
  private   int[][]    indexedFontData;
  private   int        baseLine, numGlyphs;
  private   int[]      unknownGlyph;
  private static final char UNKNOWN_GLYPH = '\uFFFD';

  public VectorFontConsole(int characters, boolean clipboard, URL fontUrl)
      throws IOException {
    super(characters, clipboard);
    vectorFont      = VectorFont.getSharedFont(fontUrl);
    // The shared font is null when it cannot be read.
    if (vectorFont == null) {
      throw new IOException("Failed to read font: " + fontUrl);
    }
    fontData        = vectorFont.getFontData();
    indexedFontData = vectorFont.getIndexedFontData();
    baseLine        = vectorFont.getBaseLine();
    numGlyphs       = vectorFont.getNumGlyphs();
    unknownGlyph    = vectorFont.getUnknownGlyph();
  }

  /**
   * Repaint the contents of the specified area. For efficiency reasons, we
   * batch text by rows and select foreground and background colors once per
   * run of characters with the same attributes.
   */
  void repaintArea(Graphics g, int x, int y, int width, int height) {
    // Instead of drawing one character at a time, batch up characters by
    // row and attribute.
    StringBuffer buf = new StringBuffer(width);
    // Buffer rows are offset by scrollOffset; screen rows are not.
    for (int i = y; i < y + height; i++) {
      // Generate a single string of all the characters to be drawn
      buf.setLength(0);
      int s      = 0;
      int offset = x;
      char[] cBuf= consoleCharBuffer[i+scrollOffset];
      char[] aBuf= consoleAttrBuffer[i+scrollOffset];
      char attr  = aBuf[offset];
      int  top   = i * cellHeight;
      // Runs one past the last column so the final run is flushed; the short-circuit below keeps
      // aBuf from being read at that index.
      for (int j = x; j <= x + width; j++) {
        // If we are at the end of the line, or the current character has
        // changed attributes, we need to draw the string.
        if (j ==  x + width || aBuf[j] != attr) {
          // Select the colors for this run of attributes.
          Color saveColor = setAttrColors(g, attr);
          int   left      = offset * cellWidth;

          // Draw background color for text.
          g.fillRect(left, top, s * cellWidth, cellHeight);

          // Make sure that the text color is visible.
          g.setColor(saveColor);

          // Rather than calling g.drawString(), we iterate over all the
          // characters in the string. We look at the number of line
          // segments for each individual character, and draw using either
          // g.drawLine() or using g.fillRect().
          for (int k = 0; k < s; k++) {
            char ch = buf.charAt(k);
            // NUL and space draw only background.
            if (ch != '\000' && ch != ' ') {
              // Retrieve compressed stroke data for character
              int[ ] p = ch < 256 ? indexedFontData[ch] :
                         (int[ ]) fontData.get(new Character(ch));
              if (p == null) {
                p = unknownGlyph;
              }

              // Iterate over the vector and install the strokes
              for (int m = 0; m < p.length; ) {
                int sx = left + p[m++];
                int sy =  top + p[m++];
                int tx       = p[m++];
                int ty       = p[m++];
                if (tx >= 100) {
                  g.fillRect(sx, sy, tx - 100, ty);
                } else {
                  g.drawLine(sx, sy, left + tx, top + ty);
                }
              }
            }
            left += cellWidth;
          }

          // If necessary draw underline
          if ((attr & UNDERLINE) != 0) {
            g.drawLine(offset * cellWidth, top + baseLine,
                       left - 1,           top + baseLine);
          }

          // Check if we have reached the end of the line
          if (j == x + width) {
            break;
          }

          // Reset the string buffer and start over drawing the next string
          buf.setLength(0);
          s      = 0;
          // The character at j starts the next run and is appended below.
          offset = j;
          attr   = aBuf[offset];
        }

        // Append the current character to the buffer
        buf.append(cBuf[j]);
        s++;
      }
    }

    // Draw the cursor
    repaintCursorInRectangle(g, x, y, width, height);
  }

  void repaintCursorInRectangle(Graphics g,
                                int x, int y, int width, int height) {
    // If the cursor is currently visible and within the drawing area,
    // change the colors. (XOR is a symmetric operation)
    int yCursor = cursorY + scrollBackLines;
    int yOffset = yCursor - scrollOffset;
    if (!cursorVisible || cursorX < x || cursorX >= x + width ||
        yOffset < y || yOffset >= y + height) {
      return;
    }

    // Change the attributes for the current cursor position
    char attr       = consoleAttrBuffer[yCursor][cursorX];
    char cursorAttr = (char) ((attr | cursorSetAttr) ^ cursorXORAttr);
    char ch         = consoleCharBuffer[yCursor][cursorX];
    // Focused: the whole cell takes the cursor attributes. Unfocused: normal colors plus a
    // cursor-colored outline.
    Color saveColor= setAttrColors(g, isFocused ? cursorAttr : attr);

    // Draw/or invert the cursor
    int left = cursorX * cellWidth;
    int top  = yOffset * cellHeight;
    g.fillRect(left, top, cellWidth, cellHeight);
    if (!isFocused) {
      setAttrColors(g, cursorAttr);
      g.drawRect(left, top, cellWidth - 1, cellHeight - 1);
    }

    // Draw the character under the cursor
    if (ch != '\000' && ch != ' ') {
      // Retrieve compressed stroke data for character
      int []p = ch < 256 ? indexedFontData[ch] :
                (int[ ]) fontData.get(new Character(ch));
      if (p == null) {
        p = unknownGlyph;
      }

      // Iterate over the vector and install the strokes
      g.setColor(saveColor);
      for (int m = 0; m < p.length; ) {
        int sx = left + p[m++];
        int sy =  top + p[m++];
        int tx       = p[m++];
        int ty       = p[m++];
        if (tx >= 100) {
          g.fillRect(sx, sy, tx - 100, ty);
        } else {
          g.drawLine(sx, sy, left + tx, top + ty);
        }
      }
    }

    // If necessary draw underline
    if ((attr & UNDERLINE) != 0) {
      g.drawLine(left,                 top + baseLine,
                 left + cellWidth - 1, top + baseLine);
    }
  }

  Dimension computeFontSize(Graphics g) {
    // The vector font stores the width of a "normal" cell. We don't have to
    // compute anything.
    return new Dimension(vectorFont.getCellWidth(), vectorFont.getCellHeight());
  }
}
