/*
 * Holds two public, writable boolean flags, both false after construction.
 */
package com.jaldetor.lib.hardware;

public class SensorFlags {
  public boolean flag1;
  public boolean flag2;

  public SensorFlags() {
    flag1 = false;
    flag2 = false;
  }
}
