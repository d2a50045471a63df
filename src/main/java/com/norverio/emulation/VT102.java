package com.norverio.emulation;

import com.norverio.console.Console;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;

/**
 * Emulates a VT102 on top of a Console. Host output goes through writeString, which draws it and
 * returns any replies. Key and mouse events become the byte strings the host expects. Escape
 * parsing is a state machine in isEsc that persists across writeString calls, so a sequence may be
 * split between calls.
 */
public class VT102 implements UnicodeMap {
  public static final int LINUX              = 0;
  public static final int VT102              = 1;
  public static final int ANSI               = 2;
  public static final int XTERM              = 3;
  public static final int XTERM_COLOR        = 4;

  private static final int  NPAR             = 16;
  private static final char UNKNOWN_GLYPH    = '\ufffd';
  private static final String VT102ID        = "\033[?6c";

  private static final int ESnormal          = 0;
  private static final int ESesc             = 1;
  private static final int ESsquare          = 2;
  private static final int ESgetpars         = 3;
  private static final int ESgotpars         = 4;
  private static final int ESfunckey         = 5;
  private static final int EShash            = 6;
  private static final int ESsetG0           = 7;
  private static final int ESsetG1           = 8;
  private static final int ESpercent        = 9;
  private static final int ESignore         = 10;
  private static final int ESnonstd         = 11;
  private static final int ESpalette        = 12;
  private static final int ESstatus         = 13;

  private static final int HOME      =  0;
  private static final int END       =  1;
  private static final int PGUP      =  2;
  private static final int PGDN      =  3;
  private static final int UP        =  4;
  private static final int DOWN      =  5;
  private static final int LEFT      =  6;
  private static final int RIGHT     =  7;
  private static final int F1        =  8;
  private static final int F2        =  9;
  private static final int F3        = 10;
  private static final int F4        = 11;
  private static final int F5        = 12;
  private static final int F6        = 13;
  private static final int F7        = 14;
  private static final int F8        = 15;
  private static final int F9        = 16;
  private static final int F10       = 17;
  private static final int F11       = 18;
  private static final int F12       = 19;
  private static final int INSERT    = 20;
  private static final int DELETE    = 21;

  /**
   * Rows are indexed by the HOME..DELETE constants and columns by cursorKeyType
   * (LINUX..XTERM_COLOR), so both orders must match those constants. A null entry means the key
   * sends nothing in that mode.
   */
  private static final String[][] fKeys = {
    // Linux    VT102      ANSI       XTerm      XTerm-color
    { "\033[1~", "\001",    "\033[H",  "\033OH",  "\033[7~"  }, // Home
    { "\033[4~", "\005",    "\005",    "\033OF",  "\033[8~"  }, // End
    { "\033[5~", "\033v",   "\033v",   "\033[5~", "\033[5~"  }, // PgUp
    { "\033[6~", "\026",    "\026",    "\033[6~", "\033[6~"  }, // PgDn
    { "\033[A",  "\033[A",  "\033[A",  "\033[A",  "\033[A"   }, // UP
    { "\033[B",  "\033[B",  "\033[B",  "\033[B",  "\033[B"   }, // Down
    { "\033[D",  "\033[D",  "\033[D",  "\033[D",  "\033[D"   }, // Left
    { "\033[C",  "\033[C",  "\033[C",  "\033[C",  "\033[C"   }, // Right
    { "\033[[A", "\033OP",  null,      "\033OP",  "\033[11~" }, // F1
    { "\033[[B", "\033OQ",  null,      "\033OQ",  "\033[12~" }, // F2
    { "\033[[C", "\033OR",  null,      "\033OR",  "\033[13~" }, // F3
    { "\033[[D", "\033OS",  null,      "\033OS",  "\033[14~" }, // F4
    { "\033[[E", "\033Ot",  null,      "\033[15~","\033[15~" }, // F5
    { "\033[17~","\033Ou",  null,      "\033[17~","\033[17~" }, // F6
    { "\033[18~","\033Ov",  null,      "\033[18~","\033[18~" }, // F7
    { "\033[19~","\033Ol",  null,      "\033[19~","\033[19~" }, // F8
    { "\033[20~","\033Ow",  null,      "\033[20~","\033[20~" }, // F9
    { "\033[21~","\033Ox",  null,      "\033[21~","\033[21~" }, // F10
    { "\033[23~","\033Oy",  null,      "\033[23~","\033[23~" }, // F11
    { "\033[24~","\033Oz",  null,      "\033[24~","\033[24~" }, // F12
    { "\033[2~", null,      "\033[L",  "\033[2~", "\033[2~"  }, // Insert
    { "\033[3~", "\004",    "\004",    "\033[3~", "\004"     }, // Delete
  };

  /**
   * Indexed by a control code 0..31, so it needs exactly 32 entries. True means the code runs as a
   * control function while dispCtrl is off; ctrlAlways takes its place while dispCtrl is on (after
   * SO or SGR 11/12).
   */
  private static final boolean ctrlAction[] = {
    true, false, false, false, false, false, false, true,
    true, true, true, true, true, true, true, true, false, false,
    false, false, false, false, false, false, true, false, true,
    true, false, false, false, false
  };

  private static final boolean ctrlAlways[] = {
    true, false, false, false, false, false, false, false,
    true, false, true, false, true, true, true, true, false, false,
    false, false, false, false, false, false, false, false, false,
    true, false, false, false, false
  };

  /**
   * par holds up to NPAR numeric CSI or palette parameters. npar is the index of the last
   * parameter, not the count, so loops run to i <= npar.
   */
  private int npar, par[] = new int[NPAR];
  private int width          = -1;
  private int height         = -1;
  private int cursorKeyType  = LINUX;
  private boolean            backspaceSendsDelete = true;
  private int top;
  private int bottom;
  private Console            console;
  private int isEsc;
  private boolean            needWrap;
  private boolean            autoWrapMode;
  private boolean            dispCtrl;
  private boolean            toggleMeta;
  private boolean            insertMode;
  private boolean            applKeyMode;
  private boolean            cursorKeyMode;   // Cursor keys send ^[Ox instead of ^[[x
  private boolean            keyboardRepeatMode;
  private boolean            crLfMode;
  private boolean            metaMode;
  private boolean            offsetMode;      // Origin mode
  private boolean            isInverted;      // Inverted display
  private int                mouseReporting;
  private boolean            utfEnabled;
  private int                utfCount;
  private int                utfChar;
  private boolean            useG0Map;        // Is translation table G0 right now?
  private char[]             G0Map;           // Usually Latin1Map
  private char[]             G1Map;           // Usually VT100GraphicsMap
  private char[]             translate;       // Character mapping table
  private boolean[]          tabStop;
  private boolean            cursorVisibility;
  private int                cursorX;         // X-position of cursor
  private int                cursorY;         // Y-position of cursor
  private char               attr;            // Current character attributes
  private boolean            isQuestionMark;
  private int                currentScreen;   // 0 = primary, 1 = alternate
  /**
   * The saved position, attributes and valid flag are indexed by currentScreen, so primary and
   * alternate screens keep separate saved cursors. The saved character-set fields are shared by
   * both.
   */
  private int savedX[];
  private int savedY[];
  private char savedAttr[];
  private boolean            savedUseG0Map;
  private char[]             savedG0Map;
  private char[]             savedG1Map;
  private boolean            savedValid[];
  private String             respondString;
  private String             statusString;
  private char               lastCharacter;

  public VT102(Console console) {
    this.console = console;

    // Register ourselves with the console
    console.registerEmulation(this);
  }

  /**
   * This is the only place that creates the saved-cursor arrays and (through reset) tabStop, so it
   * must run before any output. Resizing to the same dimensions does nothing. Any real change
   * clears the screen and discards saved cursors.
   */
  public void setSize(Dimension size) {
    if (width != size.width || height != size.height) {
      width  = size.width;
      height = size.height;
      savedX     = new int[2];
      savedY     = new int[2];
      savedAttr  = new char[2];
      savedValid = new boolean[2];
      reset();
    }
  }

  public void setCursorKeyType(int key) {
    cursorKeyType = key;
  }

  public void setBackspaceType(boolean deleteMode) {
    backspaceSendsDelete = deleteMode;
  }

  public void reset() {
    // Restore vt102 emulation defaults
    isEsc              = ESnormal;
    needWrap           = false;
    autoWrapMode       = true;
    dispCtrl           = false;
    toggleMeta         = false;
    insertMode         = false;
    applKeyMode        = false;
    cursorKeyMode      = false;
    keyboardRepeatMode = true;
    crLfMode           = false;
    metaMode           = true;
    offsetMode         = false;
    isInverted         = false;
    mouseReporting     = 0;
    utfEnabled         = false;
    // Must match the value SGR 0 sets in csim.
    attr               = 0x00F0;  // Default attributes
    useG0Map           = true;
    G0Map              = Latin1Map;
    G1Map              = VT100GraphicsMap;
    translate          = G0Map;
    top                = 0;
    // top is the first row of the scrolling region (inclusive); bottom is one past its last row.
    bottom             = height;
    cursorVisibility   = true;
    cursorX            = 0;
    cursorY            = 0;
    lastCharacter      = ' ';

    // Reset tab stops
    tabStop            = new boolean[width];
    // Stops every 8 columns, starting at 8. For example, width 80 gives stops at 8, 16, ..., 72.
    for (int i = 8; i < width; i += 8) {
      tabStop[i]       = true;
    }

    // Clear screen
    currentScreen      = 0;
    console.invertScreen(false);
    console.setUTFEnabled(false);
    console.enableAlternateScreen(false);
    console.clearRegion(0, 0, width, height, attr);
    console.setCursorPosition(new Point(0, 0));
    console.setCursorAttr(0, 0);
    console.setCursorVisibility(true);
    console.flushOperations();
  }

  /**
   * Position and attributes go into the slot of the current screen. Character-set state has one
   * shared slot.
   */
  private final void saveCursor() {
    // Saves the cursor position/state.
    savedX[currentScreen]     = cursorX;
    savedY[currentScreen]     = cursorY;
    savedAttr[currentScreen]  = attr;
    savedUseG0Map             = useG0Map;
    savedG0Map                = G0Map;
    savedG1Map                = G1Map;
    savedValid[currentScreen] = true;
  }

  private final void restoreCursor() {
    // Restores the cursor position/state.
    if (!savedValid[currentScreen]) {
      return;
    }
    cursorX    = savedX[currentScreen];
    cursorY    = savedY[currentScreen];
    attr       = savedAttr[currentScreen];
    useG0Map   = savedUseG0Map;
    G0Map      = savedG0Map;
    G1Map      = savedG1Map;
    // Recomputed from the restored maps, which also drops any SGR 11/12 mapping.
    translate  = useG0Map ? G0Map : G1Map;
    needWrap   = false;
  }

  public String parseKeyCode(int keyCode, int modifiers) {
    // Parse special keys into the escape sequences that the remote side
    // expects.
    String ret = null;

    // Meta or Alt alone, with no other modifier, gives ESC-prefixed word and line bindings. Keys
    // not listed, or other modifier combinations, fall through to the normal mapping below.
    if (((modifiers & (Event.META_MASK | Event.ALT_MASK)) != 0) &&
        (modifiers & ~(Event.META_MASK | Event.ALT_MASK)) == 0) {
      // Handle meta and alt key codes
      switch (keyCode) {
        case Event.BACK_SPACE:
          ret = "\027";
          break;
        case Event.DELETE:
          ret = "\033d";
          break;
        case Event.PGUP:
          ret = "\033<";
          break;
        case Event.PGDN:
          ret = "\033>";
          break;
        case Event.UP:
          ret = "\033p";
          break;
        case Event.DOWN:
          ret = "\033n";
          break;
        case Event.LEFT:
          ret = "\033b";
          break;
        case Event.RIGHT:
          ret = "\033f";
          break;
      }
    }

    // ret is still null here if the Meta/Alt table had no entry for the key.
    if (ret == null) {
      switch (keyCode) {
        case Event.BACK_SPACE:
          ret = backspaceSendsDelete ? "\177" : "\010";
          break;
        case Event.TAB:
          ret = (modifiers & Event.SHIFT_MASK) != 0 ? "\033[Z" : "\011";
          // Remove SHIFT mask once we've handled it. Otherwise, the generic
          // code would add a SHIFT modifier to the escape code
          modifiers &= ~Event.SHIFT_MASK;
          break;
        case Event.ENTER:
          // Ctrl+J comes as ENTER too, and stays a line feed.
          ret = applKeyMode ? "\033OM" :
                crLfMode    ? "\015\012" :
                (modifiers & Event.CTRL_MASK) != 0 ? "\012" : "\015";
          break;
        case Event.ESCAPE:
          ret = "\033";
          break;
        case Event.DELETE:
          ret = fKeys[DELETE][cursorKeyType];
          break;
        case Event.HOME:
          ret = fKeys[HOME][cursorKeyType];
          break;
        case Event.END:
          ret = fKeys[END][cursorKeyType];
          break;
        case Event.PGUP:
          // Shift+PgUp/PgDn scroll the local scrollback; ret stays null, so nothing is sent to the
          // host.
          if ((modifiers & Event.SHIFT_MASK) == Event.SHIFT_MASK) {
            console.scrollBack();
            break;
          }
          ret = fKeys[PGUP][cursorKeyType];
          break;
        case Event.PGDN:
          if ((modifiers & Event.SHIFT_MASK) == Event.SHIFT_MASK) {
            console.scrollFore();
            break;
          }
          ret = fKeys[PGDN][cursorKeyType];
          break;
        case Event.UP:
          ret = cursorKeyMode ? "\033OA" : fKeys[UP][cursorKeyType];
          break;
        case Event.DOWN:
          ret = cursorKeyMode ? "\033OB" : fKeys[DOWN][cursorKeyType];
          break;
        case Event.LEFT:
          ret = cursorKeyMode ? "\033OD" : fKeys[LEFT][cursorKeyType];
          break;
        case Event.RIGHT:
          ret = cursorKeyMode ? "\033OC" : fKeys[RIGHT][cursorKeyType];
          break;
        case Event.F1:
          ret = fKeys[F1][cursorKeyType];
          break;
        case Event.F2:
          ret = fKeys[F2][cursorKeyType];
          break;
        case Event.F3:
          ret = fKeys[F3][cursorKeyType];
          break;
        case Event.F4:
          ret = fKeys[F4][cursorKeyType];
          break;
        case Event.F5:
          ret = fKeys[F5][cursorKeyType];
          break;
        case Event.F6:
          ret = fKeys[F6][cursorKeyType];
          break;
        case Event.F7:
          ret = fKeys[F7][cursorKeyType];
          break;
        case Event.F8:
          ret = fKeys[F8][cursorKeyType];
          break;
        case Event.F9:
          ret = fKeys[F9][cursorKeyType];
          break;
        case Event.F10:
          ret = fKeys[F10][cursorKeyType];
          break;
        case Event.F11:
          ret = fKeys[F11][cursorKeyType];
          break;
        case Event.F12:
          ret = fKeys[F12][cursorKeyType];
          break;
        case Event.INSERT:
          ret = fKeys[INSERT][cursorKeyType];
          break;
      }
    }
    
    // Modifiers are folded into the sequence as a parameter: 1, plus 1 for Shift, 2 for Alt/Meta,
    // 4 for Ctrl. For example, Ctrl+Up "\033[A" becomes "\033[5A", Shift+F5 "\033[15~" becomes
    // "\033[15;2~", and Alt+F1 "\033OP" becomes "\033O3P". Strings without one of these prefixes
    // are sent unchanged.
    if (ret != null && (modifiers & (Event.SHIFT_MASK | Event.META_MASK |
                                     Event.ALT_MASK   | Event.CTRL_MASK )) != 0) {
      String prefix = null;
      String suffix = null;
      if (ret.startsWith("\033[[")) {
        prefix = "\033[[";
        suffix = ret.substring(3);
      } else if (ret.startsWith("\033[")) {
        prefix = "\033[";
        while (prefix.length() < ret.length() &&
               Character.isDigit(ret.charAt(prefix.length()))) {
          prefix = ret.substring(0, prefix.length() + 1);
        }
        suffix = ret.substring(prefix.length());
        // A ';' is added only when the key already had a numeric parameter.
        if (prefix.length() > 2) {
          prefix = prefix + ";";
        }
      } else if (ret.startsWith("\033O")) {
        prefix = "\033O";
        suffix = ret.substring(2);
      }
      if (prefix != null) {
        int flags = 1;
        if ((modifiers & Event.SHIFT_MASK) != 0) {
          flags += 1;
        }
        if ((modifiers & (Event.ALT_MASK | Event.META_MASK)) != 0) {
          flags += 2;
        }
        if ((modifiers & Event.CTRL_MASK) != 0) {
          flags += 4;
        }
        ret = prefix + flags + suffix;
      }
    }
    return ret;
  }

  public boolean getMetaMode() {
    return metaMode;
  }

  public String writeString(String s) {
    // Collects replies (ID, status and cursor reports) made during this call; the caller sends
    // them back to the host.
    respondString = "";
    StringBuffer buf = new StringBuffer();
    // The cursor is hidden while drawing and set back to cursorVisibility at the end.
    console.setCursorVisibility(false);
    for (int i = 0, len = s.length(); i < len; i++) {
      char ch = s.charAt(i);
      // Codes below 32 are controls whenever UTF-8 is on; otherwise the ctrl table decides. DEL is
      // a control unless dispCtrl is set. 155 is the 8-bit CSI only outside UTF-8 mode, where it
      // cannot be a continuation byte.
      boolean printable =
        !((ch < 32 && (utfEnabled || (dispCtrl ? ctrlAlways : ctrlAction)[ch])) ||
          (ch == 127 && !dispCtrl) || (!utfEnabled && ch == 155));

      // In UTF-8 mode each char of s carries one byte. utfCount is the number of continuation
      // bytes still expected and survives between calls. For example, 0xC3 0xA9 gives utfCount 1
      // and utfChar 0x03, then (0x03 << 6) | 0x29 = 0xE9.
      if (utfEnabled) {
        // Decode UTF8 encoded character
        if (ch > 127) {
          // A byte that is not a continuation byte while one is expected is taken as a new lead
          // byte instead.
          if (utfCount > 0 && (ch & 0xC0) == 0x80) {
            utfChar = (utfChar << 6) | (ch &0x3F);
            if (--utfCount <= 0) {
              // Values above 0xFFFF do not fit in a Java char and are shown as the replacement
              // glyph.
              if (utfChar <= 0xFFFF && utfChar >= 0) {
                // The decoded UTF maps directly to Unicode.
                ch = (char)utfChar;
              } else {
                // Character cannot be represented in Unicode. Instead,
                // use the Unicode "substitute" character
                ch = UNKNOWN_GLYPH;
              }
            } else {
              continue;
            }
          } else {
            if ((ch & 0xE0) == 0xC0) {
              utfCount     = 1;
              utfChar      = ch & 0x1F;
            } else if ((ch & 0xF0) == 0xE0) {
              utfCount     = 2;
              utfChar      = ch & 0x0F;
            } else if ((ch & 0xF8) == 0xF0) {
              utfCount     = 3;
              utfChar      = ch & 0x07;
            } else if ((ch & 0xFC) == 0xF8) {
              utfCount     = 4;
              utfChar      = ch & 0x03;
            } else if ((ch & 0xFE) == 0xFC) {
              utfCount     = 5;
              utfChar      = ch & 0x01;
            } else {
              // A stray continuation byte or an invalid lead byte is dropped.
              utfCount     = 0;
            }
            continue;
          }
        } else {
          // An ASCII byte cancels an unfinished sequence and is then processed itself.
          utfCount         = 0;
        }
      }

      if (printable && isEsc == ESnormal) {
        // Everything not a control character needs to be translated according
        // to current character set.
        if (!utfEnabled && ch < 256) {
          // SGR 12 (toggleMeta) looks up the upper half of the map. The ch < 256 guard keeps the
          // index a byte value.
          ch = translate[toggleMeta ? ch | 0x80 : ch];
        }

        // In Unicode, the bottom half of 0xF000 is sometimes overlayed
        // with 8-bit character codes. Normalize their values.
        if ((ch & 0xFF00) == 0xF000) {
          ch = (char)(ch & 0xFF);
        } else if (ch == 0xFEFF || (ch >= 0x200A && ch <= 0x200F)) {
          // Skip invisible characters altogether
          continue;
        }

        // If we need to wrap, we have not yet rendered the most recent
        // character. Odds are, we want to append more characters to the
        // string. Flush what we already have.
        if (needWrap || insertMode) {
          renderString(buf);
        }

        // Handle pending line-wrap
        if (needWrap) {
          cr();
          lf(1);
        }

        // When in insertMode, shift the remainder of the line by
        // one character to the right.
        if (insertMode) {
          // Insert mode flushes buf for every character (above), so each one-column shift matches
          // exactly one drawn character.
          console.scrollRegion(cursorX, cursorY, width - cursorX - 1, 1,
                               1, 0, attr);
        }

        // Add the data to our output buffer
        buf.append(ch);
        lastCharacter = ch;

        // Check if we need to wrap the output. If so, we need to do so, as
        // soon as more data is added.
        if (cursorX + buf.length() >= width) {
          // With autowrap off, needWrap stays false, and renderString clips so later characters
          // overwrite the last column.
          needWrap     = autoWrapMode;
        }
      } else {
        // Non-printable characters cause us to flush any buffered text and
        // then perform the requested control function
        renderString(buf);
        // buf is passed along so REP can append repeated characters to it.
        doControl(ch, buf);
      }
    }
    renderString(buf);

    // Move cursor to its new position
    console.setCursorPosition(new Point(cursorX, cursorY));
    console.setCursorVisibility(cursorVisibility);

    // Flush all remaining commands to the terminal
    console.flushOperations();

    return respondString;
  }

  private final void renderString(StringBuffer buf) {
    // Output a string in the current font at the current cursor
    // position. No fancy character set mappings should be necessary, as
    // we already took care of those earlier.
    int len = buf.length();
    if (len > 0) {
      // Sometimes we receive more text than can be written to the current
      // line. Clip the text to the maximum allowed length.
      if (len > width - cursorX) {
        char ch           = buf.charAt(len - 1);
        len               = width - cursorX;
        buf.setLength(len);
        buf.setCharAt(len - 1, ch);
      }

      // Render new text and advance cursor
      console.drawString(buf.toString(), cursorX, cursorY, attr);
      cursorX            += len;
      // The cursor rests on the last column after reaching the edge; needWrap records the pending
      // wrap.
      if (cursorX >= width) {
        // We probably entered this function with the cursor being off screen.
        // clip it to the rightmost position.
        cursorX           = width - 1;
      }
    }
    buf.setLength(0);
  }

  private final void doControl(char ch, StringBuffer buf) {
    // Handle load of non-printable control characters
    switch (ch) {
    case  0: // ignored
      return;
    case  7: // BEL
      // While collecting a status string, BEL falls through to the sequence switch, which ends the
      // string.
      if (isEsc == ESstatus) { // ^G terminates status line
        break;
      }
      console.beep();
      return;
    case  8: // BS
      bs();
      return;
    case  9: // HT
      // Moves to the next tab stop, or the last column if there is none; it never wraps.
      while (cursorX < width - 1) {
        if (tabStop[++cursorX]) {
          break;
        }
      }
      return;
    case 10: // LF
    case 11: // VT
    case 12: // FF
      lf(1);
      // LF, VT and FF continue into CR only in CR/LF mode.
      if (!crLfMode) {
        return;
      }
    case 13: // CR
      cr();
      return;
    case 14: // SO
      // Map G1 character set into right half
      useG0Map           = false;
      translate          = G1Map;
      // SO also turns on dispCtrl, so the printable test switches to ctrlAlways.
      dispCtrl           = true;
      return;
    case 15: // SI
      // Map G0 character set into right half
      useG0Map           = true;
      translate          = G0Map;
      dispCtrl           = false;
      return;
    case 24: // CAN
    case 26: // SUB
      // Discontinue control function.
      isEsc              = ESnormal;
      return;
    case 27: // ESC
      isEsc              = ESesc;
      return;
    case 127: // DEL
      del();
      return;
    // Reached only outside UTF-8 mode; see the printable test in writeString.
    case 155: // CSI
      isEsc              = ESsquare;
      return;
    default: // all other characters
      break;
    }

    // Process escape and CSI sequences
    switch (isEsc) {
    case ESesc: // Escape sequence
      isEsc              = ESnormal;
      switch (ch) {
      case  91: // CSI  - process CSI base sequence
        isEsc            = ESsquare;
        break;
      case  93: // ]    - Xterm sequences
        isEsc            = ESnonstd;
        break;
      case  35: // #    - ESC # sequence
        isEsc            = EShash;
        break;
      case  37: // %    - UTF-8 support
        isEsc            = ESpercent;
        break;
      case  40: // (    - Load G0 remapping table
        isEsc            = ESsetG0;
        break;
      case  41: // )    - Load G1 remapping table
        isEsc            = ESsetG1;
        break;
      case  62: // >    - Reset applKeyMode
        applKeyMode      = false;
        break;
      case  61: // =    - Set applKeyMode
        applKeyMode      = true;
        break;
      case  55: // 7    - Save cursor position
        saveCursor();
        break;
      case  56: // 8    - Restore cursor position
        restoreCursor();
        break;
      case  68: // D                = scroll down one line
        lf(1);
        break;
      case  69: // E    NEL         = scroll down one line and return
        cr();
        lf(1);
        break;
      case  72: // H                = set tab-stop at current position
        tabStop[cursorX] = true;
        break;
      case  77: // M    RI          = scroll up one line
        ri(1);
        break;
      case  90: // Z                = respond ID
        respondID();
        break;
      case  99: // c                = reset all set states to defaults
        reset();
        break;
      case 103: // g                = visual bell
        // Inverts and restores in the same batch of operations for a visual bell.
        console.invertScreen(!isInverted);
        console.invertScreen(isInverted);
        break;
      default:  // unrecognized sequence, ignore one character
        break;
      }
      break;
    case ESsquare: // CSI sequence
      // Parameters are cleared at the first character after CSI. Unless that character is '[' or
      // '?', execution falls through to ESgetpars, so the same character is parsed as a digit,
      // separator or final byte.
      for (int i = NPAR; i-- > 0; ) {
        par[i]                   = 0;
      }
      npar                       = 0;
      isEsc                      = ESgetpars;
      if (ch == '[') {
          // Function key
          isEsc                  = ESfunckey;
          break;
      } else {
          // '?' marks a private sequence and is consumed; its parameters follow.
          isQuestionMark         = ch == '?';
      }
      if (isQuestionMark) {
        break;
      }
    case ESgetpars: // CSI sequence
      // Once NPAR parameters are in use, a further ';' is not a separator. It is taken as the
      // final byte and matches no command.
      if (ch == ';' && npar < NPAR - 1) {
        // Next parameter, if there is space in our buffer
        npar++;
        break;
      } else if (ch >= '0' && ch <= '9') {
        // Decimal parameter
        par[npar]    *= 10;
        par[npar]    += ch - '0';
        break;
      }
      // Any other character is the final byte; fall through to dispatch it.
      isEsc                      = ESgotpars;
    case ESgotpars: // CSI sequence
      isEsc                      = ESnormal;
      switch (ch) {
      case 'h': // setMode(true)
        setMode(true);
        return;
      case 'l': // setMode(false);
        setMode(false);
        return;
      case 'c': // Send device attributes
        // A private "CSI ? ... c" sets the cursor shape instead of asking for an ID.
        if (isQuestionMark) {
          // Set cursor size
          console.setCursorAttr(par[2], par[1]);
          return;
        }
        break;
      case 'm': // Set Mode Attributes
        if (isQuestionMark) {
          // Private mode is ignored
          return;
        }
        break;
      case 'n': // Ignore output unless in private mode
        if (!isQuestionMark) {
          switch (par[0]) {
          case 5:    // Request status
            statusReport();
            break;
          case 6:    // Request cursor position
            cursorReport();
            break;
          default:   // Unknown request
            break;
          }
        }
        return;
      }
      // Private sequences other than h, l, c, m and n are dropped here. isQuestionMark is
      // recomputed by every new CSI.
      if (isQuestionMark) {
        isQuestionMark        = false;
        break;
      }
      switch (ch) {
      case '@': // ICH  = add <n> spaces at current cursor position.
        csiAt(par[0]);
        break;
      case 'A': // CUU  = move cursor <n> rows up
        if (par[0] == 0) par[0] = 1;
        gotoXY(cursorX, cursorY - par[0]);
        break;
      case 'e': // VPR  = move cursor <n> rows down. xterm extension.
      case 'B': // CUD  = move cursor <n> rows down
        if (par[0] == 0) par[0] = 1;
        gotoXY(cursorX, cursorY + par[0]);
        break;
      case 'a': // HPR  = move cursor <n> columns right
      case 'C': // CUF  = move cursor <n> columns right
        if (par[0] == 0) par[0] = 1;
        gotoXY(cursorX + par[0], cursorY);
        break;
      case 'D': // CUB  = move cursor <n> columns left
        if (par[0] == 0) par[0] = 1;
        gotoXY(cursorX - par[0], cursorY);
        break;
      case 'E': // CNL  = move cursor <n> lines down and to left margin
        if (par[0] == 0) par[0] = 1;
        gotoXY(0, cursorY + par[0]);
        break;
      case 'F': // CPL  = move cursor <n> lines up and to left margin
        if (par[0] == 0) par[0] = 1;
        gotoXY(0, cursorY - par[0]);
        break;
      case 'G': // CHA  = set cursor to <n> column
      case '`': // HPA
        // Parameters are 1-based; 0 and 1 both mean the first column. For example, CSI 5 G moves
        // to column index 4.
        if (par[0] != 0) par[0]--;
        gotoXY(par[0], cursorY);
        break;
      case 'd': // VPA  = set cursor to <n> row
        if (par[0] != 0) par[0]--;
        gotoXaY(cursorX, par[0]);
        break;
      case 'H': // HVP  = set cursor row and column
      case 'f': // HVP
        if (par[0] != 0) par[0]--;
        if (par[1] != 0) par[1]--;
        // The parameters come as row;column, hence the swapped order. In origin mode the row is
        // counted from the top of the scrolling region.
        gotoXaY(par[1], par[0]);
        break;
      case 'I': // CHT  = move <n> tabs forward
        if (par[0] == 0) par[0] = 1;
        while (cursorX < width - 1) {
          if (tabStop[++cursorX]) {
            if (--par[0] <= 0) {
              break;
            }
          }
        }
        break;
      case 'Z': // CBT  = move <n> tabs backward
        // With a parameter of 0, --par[0] gives -1, so it stops at the first stop, the same as 1.
        while (cursorX > 0) {
          if (tabStop[--cursorX]) {
            if (--par[0] <= 0) {
              break;
            }
          }
        }
        break;
      case 'J': // ED   = clear a region of the screen
        csiJ(par[0]);
        break;
      case 'K': // EL   = clear a region inside the current line
        csiK(par[0]);
        break;
      case 'L': // IL   = Insert <n> blank lines
        csiL(par[0]);
        break;
      case 'M': // DL   = Delete <n> lines
        csiM(par[0]);
        break;
      case 'P': // DCH  = Delete <n> characters on current line
        csiP(par[0]);
        break;
      case 'X': // ECH  = erase <n> characters on current line
        csiX(par[0]);
        break;
      case 'm': // SGR  = set attributes for display
        csim();
        break;
      case 's': // SCOSC = save cursor
        saveCursor();
        break;
      case 'u': // SCORC = restore cursor
        restoreCursor();
        break;
      case 'S': // SU   = Scroll up by <n> lines
        if (par[0] == 0) par[0] = 1;
        lf(par[0]);
        break;
      case 'T': // SD   = Scroll down by <n> lines
        if (par[0] == 0) par[0] = 1;
        ri(par[0]);
        break;
      case 'r': // DECSTBM = set scrolling region
        {
          // Accepted only if top < bottom <= height, and then stored as a 0-based top and an
          // exclusive bottom. For example, CSI 5;20 r on 24 rows gives top 4 and bottom 20 (rows
          // 4..19). Invalid values leave both the region and the cursor unchanged.
          if (par[0] == 0) par[0] = 1;
          if (par[1] == 0) par[1] = height;
          if (par[0] < par[1] && par[1] <= height) {
            top          = par[0] - 1;
            bottom       = par[1];
            gotoXaY(0, 0);
          }
        }
        break;
      case ']': // OSC
        settermCommand();
        break;
      case 'b': // REP - Repeat previous character <n> time
        {
          // The count is clamped to one screenful. Repeated characters go straight into buf, so
          // they skip translation and wrap handling and are clipped at the end of the line when
          // drawn.
          if (par[0] == 0) {
            par[0]++;
          } else if (par[0] > width * height) {
            par[0] = width * height;
          }
          while (par[0]-- > 0) {
            buf.append(lastCharacter);
          }
        }
        break;
      case 'c': // VT100 ID
        if (par[0] == 0) respondID();
        break;
      case 'g': // TBC  = Reset tab stops
        // 0 clears the stop at the cursor; 2 or 3 clear every stop.
        if (par[0] == 0) {
          tabStop[cursorX] = false;
        } else if (par[0] == 2 || par[0] == 3) {
          tabStop          = new boolean[width];
        }
        break;
      default:
        break;
      }
      break;

    case ESnonstd: // ESC ] - OSC
      switch (ch) {
      case 'P': // Set palette. Collects seven hex digits
        for (int i = NPAR; i-- > 0; ) {
          par[i]                   = 0;
        }
        npar              = 0;
        isEsc             = ESpalette;
        break;
      case 'R': // Reset palette. Not implemented.
        isEsc             = ESnormal;
        break;
      case '0':
      case '1': // Set window title
      case '2':
        statusString      = "";
        isEsc             = ESstatus;
        break;
      default:
        isEsc             = ESnormal;
        break;
      }
      break;

    case ESstatus: // Load the status string, terminated by ^G
      if (ch == 7) {
        // Drops the ';' that separates the command digit from the text.
        if (statusString.startsWith(";")) {
          statusString    = statusString.substring(1);
        }
        console.displayStatus(statusString);
        isEsc             = ESnormal;
        break;
      }
      statusString        = statusString + ch;
      break;

    case ESfunckey: // Func<n> key
      isEsc              = ESnormal;
      break;

    case EShash: // ESC # Sequence, ignored
      isEsc              = ESnormal;
      break;

    case ESpercent: // ESC % Sequence - UTF8 Support
      isEsc              = ESnormal;
      switch (ch) {
      case '@': // == ISO 2022
        utfEnabled       = false;
        break;
      case '8': // == ISO 2022 UTF-8
      case 'G': // == ISO 2022 UTF-8
        utfEnabled       = true;
        break;
      }
      console.setUTFEnabled(utfEnabled);
      break;

    case ESsetG0: // Setup G0 character set
      switch (ch) {
      case '0':   // Enable VT100 character set
        G0Map = VT100GraphicsMap;
        break;
      case 'U':   // Enable direct mapping to IBM Code Page 437
        G0Map = CodePage437Map;
        break;
      case 'K':   // Enable direct mapping to user font
        G0Map = DirectToFontMap;
        break;
      case 'B':   // Enable Latin-1 (actually, ISO 8859-1)
        G0Map = Latin1Map;
        break;
      default:
        break;
      }
      // A new G0 map takes effect at once only while G0 is the active set.
      if (useG0Map) {
        translate = G0Map;
      }
      isEsc = ESnormal;
      break;

    case ESsetG1: // Same as ESsetG0 but for G1 character set
      switch (ch) {
      case '0':   // Enable VT100 character set
        G1Map = VT100GraphicsMap;
        break;
      case 'U':   // Enable direct mapping to IBM Code Page 437
        G1Map = CodePage437Map;
        break;
      case 'K':   // Enable direct mapping to user font
        G1Map = DirectToFontMap;
        break;
      case 'B':   // Enable Latin-1 (actually, ISO 8859-1)
        G1Map = Latin1Map;
        break;
      default:
        break;
      }
      if (!useG0Map) {
        translate = G1Map;
      }
      isEsc = ESnormal;
      break;

    case ESpalette: // ESC ] P - Set palette
      if ((ch >= '0' && ch <= '9') ||
          (ch >= 'A' && ch <= 'F') ||
          (ch >= 'a' && ch <= 'f')) {
        // (ch & 0xDF) upper-cases letters, so 'c' gives 12. Collection stops after seven digits;
        // the values are not applied anywhere.
        par[npar++]      = ch > '9' ? (ch & 0xDF) - 'A' + 10 : ch - '0';
        if (npar == 7) {
          isEsc          = ESnormal;
        }
        break;
      }
      isEsc              = ESnormal;
      break;

    case ESignore: // Ignore one character
      isEsc              = ESnormal;
      break;

    default:
      isEsc              = ESnormal;
      break;
    }
  }

  private final void cr() {
    // Homes cursor horizontally
    cursorX              = 0;
    needWrap             = false;
  }

  private final void lf(int n) {
    // Cursor down with optional scrolling when moving past bottom of
    // scroll region.
    if (n > height) {
      n                  = height;
    }
    for (; n-- > 0; ) {
      // At the bottom of the region, rows top+1..bottom-1 move up one line. A cursor outside the
      // region keeps moving down until the last screen row. n is clamped to height first, so this
      // loop runs at most one screenful.
      if (cursorY == bottom - 1) {
        // If the cursor moved to the bottom of the scrolling region,
        // scroll the region by one line.
        console.scrollRegion(0, top + 1, width, bottom - top - 1, 0, -1, attr);
      } else if (cursorY < height - 1) {
        // Otherwise just advance the cursor
        cursorY++;
      }
    }
    needWrap             = false;
  }

  private final void ri(int n) {
    // Cursor up with optional scrolling when moving past top of scroll
    // region.
    if (n > height) {
      n                  = height;
    }
    for (; n-- > 0;) {
      // Mirror of lf: at the top of the region, rows top..bottom-2 move down one line.
      if (cursorY == top) {
        // If the cursor moved to the top of the scrolling region,
        // scroll the region by one line.
        console.scrollRegion(0, top, width, bottom - top - 1, 0, 1, attr);
      } else if (cursorY > 0) {
        // Otherwise just move the cursor up
        cursorY--;
      }
    }
    needWrap             = false;
  }

  private final void bs() {
    // Moves cursor left by one column. Do not rewrap cursor to previous
    // line.
    if (cursorX > 0) {
      cursorX--;
      needWrap           = false;
    }
  }

  private final void del() {
    // Not implemented
  }

  private final void gotoXY(int x, int y) {
    // Move the cursor, clamped to the screen or, in origin mode, to the
    // scrolling region, and remove pending line-wrap.
    if (x < 0) {
      cursorX = 0;
    } else if (x >= width) {
      cursorX = width - 1;
    } else {
      cursorX = x;
    }
    int top, bottom;
    if (offsetMode) {
      top    = this.top;
      bottom = this.bottom;
    } else {
      top    = 0;
      bottom = height;
    }
    if (y < top) {
      cursorY = top;
    } else if (y >= bottom) {
      cursorY = bottom - 1;
    } else {
      cursorY = y;
    }
    needWrap = false;
  }

  private final void gotoXaY(int x, int y) {
    // Reset scroll-limited movement to absolute coordinates and remove
    // pending line-wrap.
    gotoXY(x, offsetMode ? top + y : y);
  }

  private final void respondID() {
    respondString += VT102ID;
  }

  private final void statusReport() {
    // Ready, no malfunction detected.
    respondString += "\033[0n";
  }

  private final void cursorReport() {
    // Device status report. Used by cursor position query.
    respondString += "\033[" + (cursorY + (offsetMode ? 1 - top : 1)) +
                     ";" + (cursorX + 1) + "R";
  }

  private final void setMode(boolean state) {
    // Helper function for CSI h and CSI l controls
    for (int i = 0; i <= npar; i++) {
      if (isQuestionMark) {
        switch (par[i]) {
        case 1:     // Cursor keys send ^[Ox/^[[x
          cursorKeyMode = state;
          break;
        case 5:     // Inverted screen
          if (isInverted != state) {
            isInverted = state;
            console.invertScreen(state);
          }
          break;
        case 6:     // Origin mode
          offsetMode = state;
          gotoXaY(0, 0);
          break;
        case 7: // Autowrap mode
          autoWrapMode      = state;
          break;
        case 8:     // Keyboard auto-repeat
          keyboardRepeatMode= state;
          break;
        case 9:     // X10 Mouse reporting
          mouseReporting     = state ? 1 : 0;
          break;
        case 25:    // Cursor visibility
          cursorVisibility  = state;
          break;
        case 47:    // Use alternate screen buffer
          // Switching screens also switches which saved-cursor slot saveCursor and restoreCursor
          // use.
          currentScreen   = state ? 1 : 0;
          console.enableAlternateScreen(state);
          break;
        case 1000: // xterm Mouse reporting
          mouseReporting = state ? 2 : 0;
          break;
        default:  // Ignore unrecognized sequences
          break;
        }
      } else {
        switch (par[i]) {
        case 3:  // Control chars affect screen display
          dispCtrl  = state;
          break;
        case 4:  // Automatically insert characters, rather than overwrite
          insertMode = state;
          break;
        case 20: // Automatically insert \r with every \n
          crLfMode   = state;
          break;
        }
      }
    }
  }

  private final void settermCommand() {
    // Not implemented
  }

  private final void csiJ(int mode) {
    // Erase a region of text on the screen
    switch (mode) {
    case 0: // clear to end of screen
      console.clearRegion(cursorX, cursorY, width - cursorX, 1, attr);
      if (cursorY < height - 1) {
        console.clearRegion(0, cursorY + 1, width, height - cursorY - 1, attr);
      }
      break;
    case 1: // clear from beginning of screen to cursor (including cursor)
      if (cursorY > 0) {
        console.clearRegion(0, 0, width, cursorY, attr);
      }
      console.clearRegion(0, cursorY, cursorX + 1, 1, attr);
      break;
    case 2: // clear entire screen
      console.clearRegion(0, 0, width, height, attr);
      break;
    default:
      return;
    }
    needWrap                     = false;
  }

  private final void csiK(int mode) {
    // Erase a region of text inside the current line
    switch (mode) {
    case 0: // clear to end of line
      console.clearRegion(cursorX, cursorY, width - cursorX, 1, attr);
      break;
    case 1: // clear from beginning of line to cursor (including cursor)
      console.clearRegion(0, cursorY, cursorX + 1, 1, attr);
      break;
    case 2: // clear entire line
      console.clearRegion(0, cursorY, width, 1, attr);
      break;
    default:
      return;
    }
    needWrap                     = false;
  }

  private final void csiL(int ll) {
    // Insert blank lines, scrolling lines at cursor to bottom of screen
    if (cursorY >= bottom) {
      return;
    }
    if (ll == 0) ll=1;
    if (ll > bottom - cursorY) {
      ll = bottom - cursorY;
    }
    console.scrollRegion(0, cursorY, width, bottom - cursorY - ll, 0, ll, attr);
    needWrap                     = false;
  }

  private final void csiM(int ll) {
    // Delete a given number of lines, scrolling lines up from bottom of
    // screen.
    if (cursorY >= bottom) {
      return;
    }
    if (ll == 0) ll=1;
    if (ll > bottom - cursorY) {
      ll = bottom - cursorY;
    }
    // Rows below the deleted ones move up by ll inside the region; the count is clamped as in
    // csiL.
    console.scrollRegion(0, cursorY + ll, width, bottom - cursorY - ll, 0, -ll, attr);
    needWrap                     = false;
  }

  private final void csiP(int ll) {
    // Delete characters on current line. Subsequent characters are
    // scrolled to the left.
    if (ll == 0) ll = 1;
    if (ll > width - cursorX) {
      ll = width - cursorX;
    }
    // Shifts the rest of the line left by ll. For example, width 80, cursorX 70 and 20 characters
    // clamps to 10.
    console.scrollRegion(cursorX + ll, cursorY, width - cursorX - ll, 1, -ll, 0, attr);
    needWrap                     = false;
  }

  private final void csim() {
    // Select graphics rendition
    for (int i = 0; i <= npar; i++) {
      switch (par[i]) {
      case  0:    attr  = 0x00F0;
        break;
      case  1:    attr  = (char)((attr & ~Console.DIM) | Console.BRIGHT);
        break;
      case  2:    attr  = (char)((attr & ~Console.BRIGHT) | Console.DIM);
        break;
      case  4:    attr |= Console.UNDERLINE;
        break;
      case  5:    attr |= Console.BLINK;
        break;
      case  7:    attr |= Console.REVERSE;
        break;
      case 10:    translate     = useG0Map ? G0Map : G1Map;
                  dispCtrl      = false;
                  toggleMeta    = false;
        break;
      case 11:    translate     = CodePage437Map;
                  dispCtrl      = true;
                  toggleMeta    = false;
        break;
      case 12:    translate     = CodePage437Map;
                  dispCtrl      = true;
                  toggleMeta    = true;
        // return ends the loop, so parameters after 12 in the same sequence are not applied.
        return;
      case 21:
      // Clears both bits that 1 and 2 set.
      case 22:    attr         &= ~0x0C00;
                  break;
      case 24:    attr          &= ~Console.UNDERLINE;
        break;
      case 25:    attr          &= ~Console.BLINK;
        break;
      case 27:    attr          &= ~Console.REVERSE;
        break;
      case 38:    attr           = (char)((attr & ~0x0C0F) | Console.UNDERLINE);
                  break;
      case 39:    attr          &= ~0x0E0F;
                  break;
      case 49:    attr |= 0x00F0;
        break;
      default:
        // 30..37 set the low nibble and 40..47 set bits 4..7, as the masks show.
        if (par[i] >= 30 && par[i] <= 37) {
          int colidx             = (par[i] - 30);
          attr               = (char)((attr & ~0x000F) | colidx);
        } else if (par[i] >= 40 && par[i] <= 47) {
          int colidx             = (par[i] - 40);
          attr               = (char)((attr & ~0x00F0) | (colidx << 4));
        }
        break;
      }
    }
  }

  private final void csiX(int el) {
    // Erase a number of characters on the current line
    if (el == 0) {
      el++;
    }
    // The count is clamped to the columns from the cursor to the end of the line.
    if (el > width - cursorX) {
      el = width - cursorX;
    }
    console.clearRegion(cursorX, cursorY, el, 1, attr);
    needWrap = false;
  }

  private final void csiAt(int el) {
    // Insert a number of spaces at current cursor position
    if (el == 0) el++;
    // Shifts the rest of the line right by el, clamped like csiX.
    if (el > width - cursorX) {
      el = width - cursorX;
    }
    console.scrollRegion(cursorX, cursorY, width - cursorX - el, 1, el, 0, attr);
    needWrap = false;
  }

  public String processMouseEvent(int mouseState, int x, int y, int modifiers,
                                  int button, int clickCount) {
    // Returns null when reporting is off or Shift is held, so the event is not reported.
    if (mouseReporting == 0 || (modifiers & Event.SHIFT_MASK) != 0) {
      return null;
    }
    switch (mouseState) {
    case Event.MOUSE_DOWN:
    case Event.MOUSE_UP:
      {
        // Button codes are 0, 1 or 2 on press and 3 on release. On press, 8 is added for Meta/Alt
        // and 16 for Ctrl. Every value is offset by 32, and coordinates are 0-based plus 33. For
        // example, button 1 pressed at (0,0) sends "\033[M" followed by space, '!', '!'.
        int b = mouseState == Event.MOUSE_UP ? 3 :
          button == 1 ? 0 :
          button == 2 ? 1 : 2;
        if (mouseState == Event.MOUSE_DOWN &&
            (modifiers & (Event.META_MASK | Event.ALT_MASK)) != 0) {
          b += 8;
        }
        if (mouseState == Event.MOUSE_DOWN &&
            (modifiers & Event.CTRL_MASK) != 0) {
          b += 16;
        }
        return "\033[M" + ((char)(b + 32)) + ((char)(x + 33)) + ((char)(y + 33));
      }
    default:
      break;
    }
    // Other mouse states give an empty string rather than null.
    return "";
  }

}
