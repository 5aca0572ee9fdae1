/*
 * Transport abstraction: connect, check state, then read and write through the byte streams it
 * exposes.
 */
package com.jaldetor.lib.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface IoChannel {
    boolean connect();
    void disconnect();
    boolean isConnected();
    boolean isAvailable();
    int getType();
    InputStream getInputStream();
    OutputStream getOutputStream();
}
