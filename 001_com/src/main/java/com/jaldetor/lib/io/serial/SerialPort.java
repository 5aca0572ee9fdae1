/*
 * Opens a serial device through native calls after making sure the device node is readable and
 * writable, asking a root shell to chmod it to 666 when it isn't. connect() stores the returned
 * descriptor in a field that isConnected(), both stream getters and disconnect() read, so the
 * streams work only between a successful connect() and disconnect(). isAvailable() repeats the
 * permission step, opens its own descriptor, holds it briefly and closes it, leaving the connected
 * state untouched. The native library is loaded at class load only when DeviceUtil.supported()
 * returns true.
 */
package com.jaldetor.lib.io.serial;

import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort implements IoChannel {

	private static final String LOG_TAG = "SerialPort";
	private static final boolean LOG_ENABLED = true;

    /**
     * Null while not connected; connect() sets it and disconnect() clears it, and isConnected() is
     * just a null check on it.
     */
    private FileDescriptor fileDescriptor;
    private final String devicePath;
    private final int baudRate;

    public SerialPort(String devicePath, int baudRate) {
        this.devicePath = devicePath;
        this.baudRate = baudRate;
    }

    @Override
    public boolean connect() {
        boolean granted = false;

        File file = new File(devicePath);
        LogUtil.log(2, LOG_ENABLED, LOG_TAG, "connect SerialPort ('" + devicePath + "', " + baudRate + ")");
        /* Check access permission */
        if (!file.canRead() || !file.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su = Runtime.getRuntime().exec("/system/bin/su");
                // The command is written to the su process's stdin and ends with exit so the shell
                // terminates and waitFor() can return; success needs exit code 0 and a passing
                // recheck of read and write access.
                String cmd = "chmod 666 " + file.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().flush();
                if ((su.waitFor() == 0)
                        && file.canRead()
                        && file.canWrite()) {
                    granted = true;
                } else {
                    LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to obtain permission for serial port ('" + devicePath + "', " + baudRate + ")");
                    return false;
                }
            } catch (Exception e) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to obtain permission for serial port ('" + devicePath + "', " + baudRate + ")");
                return false;
            }
        } else {
            granted = true;
        }

        if (granted) {
            try {
                // A null descriptor and an exception from the native open are both failures and
                // fall through to the false return at the end.
                fileDescriptor = openSerialPort(file.getAbsolutePath(), baudRate);
                if (fileDescriptor == null) {
                    LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to open serial port ('" + devicePath + "', " + baudRate + ")");
                } else {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to open serial port ('" + devicePath + "', " + baudRate + ")");
            }
        }

        return false;
    }

    @Override
    public void disconnect() {
        // Returns early when not connected, so a second disconnect() does not close the descriptor
        // again.
        if (fileDescriptor == null) {
            return;
        }

        closeSerialPort(fileDescriptor);
        fileDescriptor = null;
    }

	@Override
    public boolean isConnected() {
		return (fileDescriptor != null);
	}

    @Override
    public InputStream getInputStream() {
        // Each call wraps the current descriptor in a new stream, so call it only after connect()
        // has returned true.
        return new FileInputStream(fileDescriptor);
    }

    @Override
    public OutputStream getOutputStream() {
        return new FileOutputStream(fileDescriptor);
    }

    @Override
    public boolean isAvailable() {
        // A null path or a zero baud rate is rejected before any file or shell access.
        if (devicePath == null || baudRate == 0) {
			LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailable() - failed to invalid arguments [[" + ((devicePath == null) ? "null" : devicePath) + "], " + baudRate + "]");
        	return false;
        }

        File file = new File(devicePath);
        if (!file.canRead() || !file.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su = Runtime.getRuntime().exec("su");
                String cmd = "chmod 666 " + file.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
				su.getOutputStream().flush();
                if ((su.waitFor() != 0)
                        || !file.canRead()
                        || !file.canWrite()) {
                    LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailable() - failed to obtain permission for serial port [[" + devicePath + "], " + baudRate + "]");
                    return false;
                }
            } catch (Exception e) {
                LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailable() - failed to obtain permission for serial port [[" + devicePath + "], " + baudRate + "]");
                return false;
            }
        }

        // A local descriptor keeps the probe from replacing or closing the one that connect()
        // holds.
        FileDescriptor fileDesc;
        try {
            fileDesc = openSerialPort(file.getAbsolutePath(), baudRate);
            if (fileDesc == null) {
				LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailable() - failed to open serial port [[" + devicePath + "], " + baudRate + "]");
                return false;
            }
        } catch (Exception e) {
			LogUtil.log(0, LOG_ENABLED, LOG_TAG, "isAvailable() - failed to open serial port [[" + devicePath + "], " + baudRate + "]");
            return false;
        }

        // The probe port stays open for 50 ms before it is closed.
        SysUtil2.sleep(50L);

        // Close
        closeSerialPort(fileDesc);

        return true;
    }

    @Override
    public int getType() {
        return 0;
    }

    // JNI
    private native static FileDescriptor openSerialPort(String path, int baudrate);
    private native static void closeSerialPort(FileDescriptor fd);

    static {
        // The native methods are bound only when DeviceUtil.supported() is true; otherwise the
        // library is not loaded.
        if (DeviceUtil.supported()) {
            System.loadLibrary("serial_port");
        }
    }
}
