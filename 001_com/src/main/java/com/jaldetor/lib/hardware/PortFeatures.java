/*
 * Holds four public boolean flags, each false after construction and freely writable.
 */
package com.jaldetor.lib.hardware;

public class PortFeatures {
  public boolean flag1;
  public boolean flag2;
  public boolean flag3;
  public boolean flag4;

  public PortFeatures() {
    flag1 = false;
    flag2 = false;
    flag3 = false;
    flag4 = false;
  }
}
