/*
 * Loads a compact binary vector font from a URL, trying a gzip copy at the same URL plus ".gz"
 * first and falling back to the plain file if that fails. Each glyph is decoded into an int array
 * of stroke coordinates, keyed by Character in a hashtable, with a 256-slot array for fast lookup
 * of low characters. getSharedFont caches decoded fonts per URL. Gzip decoding is reached by
 * reflection through the nested Helper subclass.
 */
package com.norverio.console;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

class VectorFont {
  private Hashtable fontData;
  private int[][]   indexedFontData;
  private int       cellWidth, cellHeight;
  private int       baseLine, numGlyphs;
  private int[]     unknownGlyph;
  private static final char UNKNOWN_GLYPH = '\uFFFD';
  private static Hashtable sharedFonts = new Hashtable();

  private VectorFont(URL url) throws IOException {
    // Load font-file.
    InputStream in = null;
    try {
      try {
        in = new URL(url.toString() + ".gz").openStream();
        in = getInputStream(in);
      } catch (Throwable t) {
        // Closes a .gz stream that opened but could not be wrapped; if opening itself failed, the
        // stream is null and the resulting exception is swallowed.
        try {
          in.close();
        } catch (Exception e) {
        }

        in = url.openStream();
      }

      // First five bytes are cellWidth, cellHeight, baseLine, and the
      // two-byte number of glyphs.
      cellWidth  = in.read();
      cellHeight = in.read();
      baseLine   = in.read();
      numGlyphs  = in.read();
      // The glyph count is big-endian: bytes 0x01, 0x2C give 300.
      numGlyphs  = (numGlyphs << 8) + in.read();

      // Next we have a hashmap that maps character values to a compressed
      // vector in outline mode.
      fontData        = new Hashtable(3*numGlyphs);
      indexedFontData = new int[256][];
      int [] point    = new int[256];
      int glyph;
      int n           = 0;
      glyphs:
      while (n < numGlyphs && (glyph = in.read()) >= 0) {
        int b = in.read();
        if (b < 0) {
          break;
        }
        // Each glyph starts with its two-byte big-endian character code.
        Character c = new Character((char)((glyph << 8) + b));
        int i = 0;
        for (;;) {
          // A truncated glyph ends the whole font
          if ((b = in.read()) < 0) {
            break glyphs;
          }
          int dx = b;
          if ((b = in.read()) < 0) {
            break glyphs;
          }
          int dy = b;
          if (dx == 0x80 && dy == 0x80) {
            break;
          }
          // The dx byte packs x in bits 4-6 and y in bits 0-3; bit 7 set means another segment
          // follows.
          int x = dx / 16 & 7;
          int y = dx & 15;
          point[i++] = x;
          point[i++] = y;
          // A dy below 0x80 is the segment's end point, so the segment is a line.
          if (dy < 0x80) {
            x = dy / 16 & 7;
            y = dy & 15;
            point[i++] = x;
            point[i++] = y;
          } else {
            // Otherwise the segment is a filled box stored as width+101 and height+1. The console
            // renderer treats a value of 100 or more as a rectangle of width value-100. Example:
            // dx 0x23 gives start (2,3); dy 0xA5 gives 2-2+101=101 and 5-3+1=3, a 1x3 box.
            point[i++] = (dy / 16 & 7) - (dx / 16 & 7) + 101;
            point[i++] = (dy & 15)     - (dx & 15)     + 1;
          }
          if ((dx & 0x80) == 0) {
            break;
          }
        }
        int[] glyphData = new int[i];
        System.arraycopy(point, 0, glyphData, 0, i);
        // Low characters are also stored in the array, so the renderer can skip boxing a Character
        // for them.
        if (c.charValue() < 256) {
          indexedFontData[c.charValue()] = glyphData;
        }
        fontData.put(c, glyphData);
        n++;
      }

      // A stream that ends before the declared glyph count is an error and is reported with the
      // URL.
      if (n != numGlyphs) {
        throw new IOException();
      }
    } catch (IOException e) {
      throw new IOException("Failed to read font: " + url);
    } finally {
      try {
        in.close();
      } catch (Exception e) {
      }
    }

    // Look up the glyph used for unknown characters; without one, they are
    // drawn blank.
    unknownGlyph = (int []) fontData.get(new Character(UNKNOWN_GLYPH));
    if (unknownGlyph == null) {
      unknownGlyph = new int[0];
    }
    return;
  }

  /**
   * Any reflection or gzip failure becomes an IOException, which the constructor catches to fall
   * back to the uncompressed URL.
   */
  private InputStream getInputStream(InputStream in) throws IOException {
    try {
      return ((VectorFont) Class.forName(
                 VectorFont.class.getName() + "$Helper").newInstance()).
             helper(in);
    } catch (Exception e) {
      throw new IOException();
    }
  }

  protected VectorFont() {
  }

  InputStream helper(InputStream in) throws IOException {
    return null;
  }

  /**
   * Synchronized so the cache check and insert happen together. Failed loads are not cached, so a
   * later call retries.
   */
  public static synchronized VectorFont getSharedFont(URL url) {
    // Access a cache of previously loaded fonts
    VectorFont vectorFont = (VectorFont) sharedFonts.get(url);
    if (vectorFont != null) {
      return vectorFont;
    }

    // Font isn't in the cache, yet. Try to load it.
    vectorFont = null;
    try {
      vectorFont = new VectorFont(url);
    } catch (IOException e) {
    }
    if (vectorFont != null) {
      sharedFonts.put(url, vectorFont);
    }

    return vectorFont;
  }

  public Hashtable getFontData() {
    return fontData;
  }

  public int[][] getIndexedFontData() {
    return indexedFontData;
  }

  public int getCellWidth() {
    return cellWidth;
  }

  public int getCellHeight() {
    return cellHeight;
  }

  public int getBaseLine() {
    return baseLine;
  }

  public int getNumGlyphs() {
    return numGlyphs;
  }

  public int[] getUnknownGlyph() {
    return unknownGlyph;
  }

  // Code for working with older versions of Java
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  static Class class$com$norverio$console$VectorFont;

  static class Helper extends VectorFont {
    InputStream helper(InputStream in) throws IOException {
      return new GZIPInputStream(in);
    }
  }
}
