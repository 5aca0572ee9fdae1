/*
 * Holds the shared default remote connection timeout, 40000 ms (40 seconds).
 */
package com.jaldetor.lib.remote.type;

public class ConfigValues {
  public static final int DEFAULT_REMOTE_CONNECTION_TIMEOUT_IN_MS = 40000;
}
