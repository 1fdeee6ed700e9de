package com.sun.javacard.converter;

/**
 * One -applet option: the applet AID and its install class (slash form).
 */
public class AppletProfile {
  public byte[] aid = null;
  public String install_class = null;
}
