/*
 * Keeps string settings in a hash table that survives page loads through a cookie. The constructor
 * builds a tag from the applet name and the page's directory, downloads the page, finds the cookie
 * list between the start and end markers, and decodes only the entry named by that tag into
 * key/value pairs. put and remove mark the table changed when they alter it. updatePersistents
 * then encodes every pair, URL-encodes the cookie with its path and expiry, and asks the applet
 * context to load the configuration URL with that as query string.
 */
package com.norverio.persistent;

import java.applet.AppletContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* Persistent key/value settings. They are read from a cookie list embedded in
* the document and written back by loading the configuration URL with the new
* cookie as query string.
**/
public class Configuration extends Hashtable {
  private static final String       START_TAG    = "<!-- COOKIES ";
  private static final String       END_TAG      = "-->";
  private static final String[]     dayOfWeek = { "", "", "", "", "",
                                                     "", "" };
  private AppletContext             appletContext;
  private String                    configurationURL;
  private String                    configurationFrame;
  private String                    tag;
  /**
   * Set by put and remove when the content changes; cleared once an update request has been handed
   * to the applet context.
   */
  private boolean                   hasChanged     = false;

  public Configuration(String appletName, AppletContext appletContext,
                       URL documentBase, String configurationFrame) {
    this.appletContext      = appletContext;
    this.configurationURL   = documentBase.toString();
    this.configurationFrame = configurationFrame;

    // Cookies are keyed by applet name, host and path. The key does not have
    // to be easy on the eyes, as it never gets displayed for human
    // consumption.
    String fullPath = documentBase.getHost() + "/" + documentBase.getFile();
    // Drops the file name so every page in one directory shares a tag; e.g. host h and file
    // /dir/page.html give "h//dir/page.html", cut to "h//dir".
    int    idx      = fullPath.lastIndexOf('/');
    if (idx > 0) {
      fullPath = fullPath.substring(0, idx);
    }
    // Masking the sign bit keeps the hex suffix free of a minus sign.
    this.tag = appletName + "_" +
               Integer.toString(fullPath.hashCode() & 0x7FFFFFFF, 16);

    // Parse the cookies that are encoded as part of the HTML page we retrieve
    String        config = "";
    InputStream   input  = null;
    try {
      // A failed read leaves config empty, so no marker is found and the table starts empty.
      input = documentBase.openStream();
      StringBuffer        buf       = new StringBuffer();
      byte[]              bytes     = new byte[1024];
      int                 len;
      while ((len = input.read(bytes)) >= 0) {
        for (int i = 0; i < len; i++) {
          buf.append((char)bytes[i]);
        }
      }
      input.close();
      config = buf.toString();
    } catch (IOException e) {
      // A read that fails midway still closes the stream.
      if (input != null) {
        try {
          input.close();
        } catch (IOException ex) {}
      }
    }
    int idx1  = config.indexOf(START_TAG);
    if (idx1 >= 0) {
      char ch   = 0;
      int  len  = config.length();
      int  idx2 = idx1 + START_TAG.length();
      for (;;) {
        // Skips the spaces and semicolons between entries.
        while (idx2 < len && ((ch=config.charAt(idx2)) == ' ' || ch == ';')) {
          idx2++;
        }
        // Reaching the end marker or the end of the page stops parsing with no entry for this tag.
        if (idx2 >= len || config.startsWith(END_TAG, idx2)) {
          return;
        }
        idx1 = idx2;
        // A name followed directly by ';' keeps an empty value.
        while (idx2 < len && ((ch=config.charAt(idx2)) != '=' && ch != ';')) {
          idx2++;
        }
        if (idx2 >= len) {
          return;
        }
        String cookie = config.substring(idx1, idx2);
        String value  = "";
        if (ch == '=') {
          idx1 = idx2 + 1;
          // A value runs to the next ';'; without one, parsing stops.
          idx2 = config.indexOf(';', idx1);
          if (idx2 < 0) {
            return;
          }
          value = config.substring(idx1, idx2);
        }

        // Only the entry named by this tag is decoded, and parsing stops after it.
        if (cookie.equals(tag)) {
          StringBuffer  buf      = new StringBuffer();
          int           bits     = 0;
          int           num      = 0;
          int           state    = 0;
          String        target   = "";
          for (int i = 0; i < value.length(); ) {
            char c = value.charAt(i++);

            // Map %XX sequences down to a single byte
            if (c == '%') {
              try {
                // Two hex digits after '%' give one character; too few or non-hex digits stop
                // parsing, keeping pairs already stored.
                c = (char)Integer.parseInt(value.substring(i, i + 2), 16);
                i += 2;
              } catch (Exception e) {
                // Malformed cookie. Just ignore.
                return;
              }
            }

            // Decode base-64
            if (c >= 'A' && c <= 'Z') {
              // Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51 by subtracting 'G', '0'-'9' to 52-61, '+'
              // to 62 and '/' to 63.
              c -= 'A';
            } else if (c >= 'a' && c <= 'z') {
              c -= 'G';
            } else if (c >= '0' && c <= '9') {
              c += 4;
            } else if (c == '+') {
              c = '>';
            } else if (c == '/') {
              c = '?';
            } else if (c == '-') {
              // '-' becomes a value above 63 that ends the current key or value.
              c = (char)-1;
            } else {
              // Malformed cookie. Just ignore.
              return;
            }

            if (c <= '?') {
              // Six bits are added per character and a byte is emitted once eight are pending;
              // e.g. "QQ" holds 12 bits after the second 'Q', emits (1040 >> 4) & 0xFF = 'A' and
              // keeps 4 bits.
              bits = bits * 64 + c;
              num += 6;
              if (num >= 8) {
                num -= 8;
                buf.append((char)((bits >> num) & 0xFF));
              }
            }

            // A separator or the last character closes the component; fewer than eight leftover
            // bits are dropped.
            if (c > '?' || i == value.length()) {
              // We just read a component of the cookie. This either finished the
              // cookie key, or it finished the value. Either way, we record what
              // we just collected in "buf".
              bits  = 0;
              num   = 0;
              // state alternates, 1 after a key and 0 after its value, so components pair as
              // key-value-key-value.
              state = 1 - state;
              if (state == 1) {
                target   = buf.toString();
              } else if (target.length() > 0) {
                // Pairs with an empty key are skipped.
                put(target, buf.toString());
              }
              buf.setLength(0);
            }
          }
          return;
        }
      }
    }
  }

  public Object get(Object key) {
    // Keys must be Strings; any other type throws ClassCastException.
    return (String)super.get((String)key);
  }

  public Object put(Object key, Object val) {
    String prevVal = (String)super.put((String)key, (String)val);
    // Only a new key or a changed value marks the table for writing; Hashtable rejects null keys
    // and values with NullPointerException.
    if (prevVal == null || !prevVal.equals(val)) {
      hasChanged = true;
    }
    return prevVal;
  }

  public Object remove(Object key) {
    String prevVal = (String)super.remove((String)key);
    // Removing an absent key does not mark the table changed.
    if (prevVal != null) {
      hasChanged = true;
    }
    return prevVal;
  }

  public void updatePersistents() {
    if (!hasChanged) {
      return;
    }
    String                                 cookie = "";
    for (Enumeration enumeration = keys(); enumeration.hasMoreElements(); ) {
      String key = (String)enumeration.nextElement();
      String val = (String)get(key);
      if (cookie.length() > 0) {
        // Pairs are joined by '-', the separator the constructor's decoder treats as the end of a
        // component.
        cookie  = cookie + "-";
      }
      cookie    = cookie + toBase64(key) + "-" + toBase64(val);
    }
    Date                date   = new Date();
    date.setYear(date.getYear() + 1);
    String              url    = configurationURL + "?" +
                                 toURLEncoded(tag + "=" + cookie + "; path=/" +
                                              "; expires=" +
                                              dayOfWeek[date.getDay()] + ", " +
                                              date.toGMTString());
    // Cleared before navigating and set again if building or showing the URL throws, so a later
    // call retries.
    hasChanged                 = false;
    try {
      appletContext.showDocument(new URL(url), configurationFrame);
    } catch (Exception e) {
      hasChanged               = true;
    }
  }

  private static String toBase64(String s) {
    StringBuffer  buf   = new StringBuffer();
    int           state = 0;
    int           bits  = 0;
    // Keeps going past the input while 2 or 4 bits remain, padding with zero bits so they get
    // emitted; e.g. "A" encodes to "QQ", and three characters give four digits.
    for (int i = 0; i < s.length() || state == 2 || state == 4; ) {
      if (i < s.length()) {
        bits = bits * 256 + s.charAt(i++);
        state += 8;
      } else {
        bits *= 32;
        state += 5;
      }
      while (state >= 6) {
        state -= 6;
        char ch = (char)((bits >> state) & 0x3F);
        if (ch < 26) {
          ch += 'A';
        } else if (ch < 52) {
          ch += 'G';
        } else if (ch < 62) {
          ch -= 4;
        } else if (ch == 62) {
          ch = '+';
        } else if (ch == 63) {
          ch = '/';
        }
        buf.append(ch == '+' ? "" : String.valueOf(ch));
      }
    }
    return buf.toString();
  }

  private static String toURLEncoded(String s) {
    StringBuffer buf  = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if ((ch >= '0' && ch <= '9') ||
          (ch >= 'A' && ch <= 'Z') ||
          (ch >= 'a' && ch <= 'z') ||
          ch == '/' || ch == '.') {
        buf.append(ch);
      } else if (ch == ' ') {
        buf.append('+');
      } else {
        // Other characters keep only their low byte and become %XX in lower-case hex, zero-padded
        // below 16; e.g. ';' gives "%3b" and a newline "%0a".
        ch &= 0xFF;
        buf.append(ch < 16 ? "%0" : "%");
        buf.append(Integer.toString(ch, 16));
      }
    }
    return buf.toString();
  }
}
