/*
 * Contract for a connection: connect and disconnect, report state and kind, and expose its byte
 * streams.
 */
package com.jaldetor.lib.transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
    public boolean connect();
    public void disconnect();
    public boolean isConnected();
    public boolean isAvailable();
    public int getType();
    public InputStream getInputStream();
    public OutputStream getOutputStream();
}
