/*
 * Checked exception for tunnel failures, with an optional message.
 */
package com.norverio.tunnel;

public class TunnelException extends Exception {

  public TunnelException() {}

  public TunnelException(String msg) {
    super(msg);
  }
}
