/*
 * Lets a clipboard tell an owner its text was replaced.
 */
package com.norverio.clipboard;

public interface ClipboardOwner {
  public void lostOwnership(Clipboard cb, String contents);
}
