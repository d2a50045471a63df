package com.norverio.emulation;

/**
 * Translation tables from an 8-bit code to the character drawn, 256 entries each.
 */
public interface UnicodeMap {
  // ISO 8859-1: every code stands for itself
  char[] Latin1Map        = Tables.identity(0);

  // DEC special graphics in place of 0x5F to 0x7E
  char[] VT100GraphicsMap = Tables.overlay(Tables.identity(0), 0x5F,
      "\u0020\u25C6\u2592\u2409\u240C\u240D\u240A\u00B0" +
      "\u00B1\u2424\u240B\u2518\u2510\u250C\u2514\u253C" +
      "\u23BA\u23BB\u2500\u23BC\u23BD\u251C\u2524\u2534" +
      "\u252C\u2502\u2264\u2265\u03C0\u2260\u00A3\u00B7");

  // IBM PC code page 437, with its symbols for the control codes
  char[] CodePage437Map   = Tables.overlay(Tables.overlay(Tables.identity(0), 0x01,
      "\u263A\u263B\u2665\u2666\u2663\u2660\u2022\u25D8" +
      "\u25CB\u25D9\u2642\u2640\u266A\u266B\u263C\u25BA" +
      "\u25C4\u2195\u203C\u00B6\u00A7\u25AC\u21A8\u2191" +
      "\u2193\u2192\u2190\u221F\u2194\u25B2\u25BC"), 0x7F,
      "\u2302\u00C7\u00FC\u00E9\u00E2\u00E4\u00E0\u00E5" +
      "\u00E7\u00EA\u00EB\u00E8\u00EF\u00EE\u00EC\u00C4" +
      "\u00C5\u00C9\u00E6\u00C6\u00F4\u00F6\u00F2\u00FB" +
      "\u00F9\u00FF\u00D6\u00DC\u00A2\u00A3\u00A5\u20A7" +
      "\u0192\u00E1\u00ED\u00F3\u00FA\u00F1\u00D1\u00AA" +
      "\u00BA\u00BF\u2310\u00AC\u00BD\u00BC\u00A1\u00AB" +
      "\u00BB\u2591\u2592\u2593\u2502\u2524\u2561\u2562" +
      "\u2556\u2555\u2563\u2551\u2557\u255D\u255C\u255B" +
      "\u2510\u2514\u2534\u252C\u251C\u2500\u253C\u255E" +
      "\u255F\u255A\u2554\u2569\u2566\u2560\u2550\u256C" +
      "\u2567\u2568\u2564\u2565\u2559\u2558\u2552\u2553" +
      "\u256B\u256A\u2518\u250C\u2588\u2584\u258C\u2590" +
      "\u2580\u03B1\u00DF\u0393\u03C0\u03A3\u03C3\u00B5" +
      "\u03C4\u03A6\u0398\u03A9\u03B4\u221E\u03C6\u03B5" +
      "\u2229\u2261\u00B1\u2265\u2264\u2320\u2321\u00F7" +
      "\u2248\u00B0\u2219\u00B7\u221A\u207F\u00B2\u25A0" +
      "\u00A0");

  // The font's own glyphs, which writeString folds back to the code
  char[] DirectToFontMap  = Tables.identity(0xF000);

  /**
   * A class nested in an interface is implicitly public and static.
   */
  class Tables {
    static char[] identity(int base) {
      char[] map = new char[256];
      // With base 0xF000, code 0x41 maps to 0xF041.
      for (int i = 0; i < 256; i++) {
        map[i] = (char)(base + i);
      }
      return map;
    }

    /**
     * Writes in place from first onward and returns the same array. A string running past index
     * 255 throws. The VT100 string has 32 chars, 0x5F to 0x7E. The code page strings have 31 chars
     * for 0x01 to 0x1F and 129 for 0x7F to 0xFF.
     */
    static char[] overlay(char[] map, int first, String chars) {
      chars.getChars(0, chars.length(), map, first);
      return map;
    }
  }
}
