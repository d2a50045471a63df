package com.norverio.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.security.PrivilegeManager;

/**
 * Holds plain in-process text; the Helper subclass routes through the AWT system clipboard when
 * enabled.
 */
public class Clipboard {
  protected String contents;
  protected ClipboardOwner owner;

  /**
   * Resolved once at class load; later calls return this same instance.
   */
  private static Clipboard sharedInstance = getSystemClipboard();

  /**
   * Loaded only by name so that a missing privilege API or AWT clipboard falls back to the plain
   * Clipboard instead of failing class loading.
   */
  static class Helper extends Clipboard
                      implements java.awt.datatransfer.ClipboardOwner,
                                 Transferable {
    private static final String CLIPBOARDACCESS =
                                  "UniversalSystemClipboardAccess";

    private java.awt.datatransfer.Clipboard systemClipboard;
    private PrivilegeManager privilegeManager =
                               PrivilegeManager.getPrivilegeManager();
    private Toolkit toolkit;
    private boolean useNativeClipboard;
    /**
     * These shadow the base fields; the native path uses these, the non-native path uses the
     * inherited ones.
     */
    private String  contents;
    private ClipboardOwner owner;

    public Helper() {
      PrivilegeManager.enablePrivilege(CLIPBOARDACCESS);
      toolkit = Toolkit.getDefaultToolkit();
      systemClipboard = toolkit.getSystemClipboard();
    }

    @Override
    public void enableNativeClipboard(boolean enable) {
      // Releases the system clipboard only while it holds our text for an owner, so that another
      // program's text stays.
      if (owner != null) {
        systemClipboard.setContents(new StringSelection(""), null);
      }
      useNativeClipboard = enable;
      // Both field sets are cleared, so switching modes never hands stale text or owners across.
      contents = null;
      owner = null;
      super.contents = null;
      super.owner = null;
    }

    @Override
    public void setContents(String contents, ClipboardOwner owner) {
      if (useNativeClipboard) {
        // Registers this object as both data and owner, so the system clipboard reads text lazily
        // through getTransferData and reports loss through lostOwnership.
        synchronized(this) {
          // As in the non-native path, the previous owner is told first.
          if (this.owner != null) {
            this.owner.lostOwnership(this, this.contents);
          }
          PrivilegeManager.enablePrivilege(CLIPBOARDACCESS);
          systemClipboard.setContents(this, this);
          this.contents = contents;
          // A null text never keeps an owner, so no later loss notice is sent for it.
          this.owner    = contents != null ? owner : null;
        }
      } else {
        super.setContents(contents, owner);
      }
    }

    private String getStringFromTransferable(Transferable data) {
      // Nothing to read from a missing transferable.
      if (data == null) {
        return null;
      }

      // Try to read data as a String.
      try {
        return (String) data.getTransferData(DataFlavor.stringFlavor);
      } catch (Exception ex) {
        // Ignore and try more arcane methods
      }

      // Ok, maybe data was saved as InputStream.
      try {
        // Fallback for sources that only offer a byte stream; each byte becomes one char, without
        // charset decoding.
        InputStream in = (InputStream)
          data.getTransferData(DataFlavor.plainTextFlavor);
        StringBuffer s = new StringBuffer();
        byte buf[] = new byte[1024];
        int len;
        while ((len = in.read(buf)) >= 0) {
          for (int i=0; i<len; i++) {
            s.append((char) buf[i]);
          }
        }
        in.close();
        return s.toString();
      } catch (Exception ex) {
        // We cannot handle the flavor
      }

      return null;
    }

    @Override
    public String getContents(Object who) {
      if (useNativeClipboard) {
        PrivilegeManager.enablePrivilege(CLIPBOARDACCESS);
        // Passes this as requestor; the result is null when the clipboard holds no text flavor we
        // can read.
        return getStringFromTransferable(systemClipboard.getContents(this));
      } else {
        return super.getContents(who);
      }
    }

    @Override
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                              Transferable transferable) {
      String s = getStringFromTransferable(transferable);

      // We may get this event, when we later take ownership again.
      // Ignore these events.
      if (owner != null) {
        owner.lostOwnership(this, s);
        owner = null;
        contents = null;
      }
    }

    // Some boilerplate code to implement the Transferable interface.
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { DataFlavor.stringFlavor,
                                DataFlavor.plainTextFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(DataFlavor.stringFlavor) ||
             flavor.equals(DataFlavor.plainTextFlavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
                     throws UnsupportedFlavorException, IOException {
      // Null contents yield null data for every flavor, even unsupported ones.
      if (contents == null) {
        return null;
      } else if (flavor.equals(DataFlavor.stringFlavor)) {
        return contents;
      } else if (flavor.equals(DataFlavor.plainTextFlavor)) {
        // The flavor is a byte stream in the charset it names, "unicode".
        return new ByteArrayInputStream(contents.getBytes("unicode"));
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    }
  }

  public static Clipboard getSystemClipboard() {
    if (sharedInstance == null) {
      try {
        // Reflection keeps a failure to build Helper catchable here; any Throwable selects the
        // plain in-memory clipboard.
        sharedInstance = (Clipboard)
          Class.forName(Clipboard.class.getName() + "$Helper").newInstance();
      } catch (Throwable t) {
        sharedInstance = new Clipboard();
      }
    }
    return sharedInstance;
  }

  public void enableNativeClipboard(boolean enable) {
    // This function is a no-op in the default implementation. It is only
    // used for the native Java implementation.
  }

  public void setContents(String contents, ClipboardOwner owner) {
    synchronized(this) {
      // The previous owner is told before its text is replaced, and receives the old text.
      if (this.owner != null) {
        this.owner.lostOwnership(this, this.contents);
      }
      this.contents = contents;
      this.owner    = contents != null ? owner : null;
    }
  }

  public String getContents(Object who) {
    return contents;
  }

  protected Clipboard() {
  }

  // Code for working with older versions of Java
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  static Class class$com$norverio$clipboard$Clipboard;
}
