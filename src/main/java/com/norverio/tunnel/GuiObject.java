package com.norverio.tunnel;

public interface GuiObject {
  /** send a String to the GUI thread from the tunnel thread */
  public void receiveDataEvent(String data);
  /** tunnel informes the GUI about the disconnection */
  public void disconnectEvent();
}
