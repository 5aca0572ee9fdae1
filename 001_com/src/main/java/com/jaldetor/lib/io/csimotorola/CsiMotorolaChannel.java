/*
 * Channel of type 1 whose methods only log their call and return constant values. Connect and both
 * state checks report true, and the stream getters return null, so callers get no stream to read
 * or write through this channel.
 */
package com.jaldetor.lib.io.csimotorola;

import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class CsiMotorolaChannel implements IoChannel {
    private static final boolean DEBUG = true;
    private static final String TAG = "CSIMotorola";

    public CsiMotorolaChannel() {
    }

    @Override
    public boolean connect() {
        LogUtil.log(3, DEBUG, TAG, "connect()");

        return true;
    }

    @Override
    public void disconnect() {
        LogUtil.log(3, DEBUG, TAG, "disconnect()");
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(3, DEBUG, TAG, "isConnected()");

        return true;
    }

    @Override
    public boolean isAvailable() {
        LogUtil.log(3, DEBUG, TAG, "isAvailable()");

        return true;
    }

    @Override
    public int getType() {
        LogUtil.log(3, DEBUG, TAG, "getType()");
        // The type values are 1 here, 2 for Ethernet2SerialChannel and 3 for UsbSerialChannel.
        return 1;
    }

    @Override
    public InputStream getInputStream() {
        LogUtil.log(3, DEBUG, TAG, "getInputStream()");
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        LogUtil.log(3, DEBUG, TAG, "getOutputStream()");
        return null;
    }
}
