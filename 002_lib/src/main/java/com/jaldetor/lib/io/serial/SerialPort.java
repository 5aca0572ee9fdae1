package com.jaldetor.lib.io.serial;

import com.jaldetor.lib.transport.Transport;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort implements Transport {
	private static final String TAG = SerialPort.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	static {
		// Without the loaded library, calling openSerialPort or closeSerialPort throws
		// UnsatisfiedLinkError.
		if (DeviceUtil.supported()) {
			System.loadLibrary("serial_port");
		}
	}

	/**
	 * Null means not connected; isConnected() and disconnect() rely on this.
	 */
	private FileDescriptor fileDescriptor;
	private final String path;
	private final int baudRate;

	// constructor 
	public SerialPort(String path, int baudRate) {
		this.path = path;
		this.baudRate = baudRate;
	}
	
	// method 
	/**
	 * @description Open the device connected in a serial port file.
	 * @param path The device path connected in a serial port file.
	 * @param baudRate The baud rate of a serial port file.
	 * @return The file descriptor to read/write a serial port file.
	 * @type native class method
	 */
	private static native FileDescriptor openSerialPort(String path,
			int baudRate);

	/**
	 * @description Close the device connected in a serial port file.
	 * @param port The file descriptor to read/write a serial port file.
	 * @type native class method
	 */
	private static native void closeSerialPort(FileDescriptor port);

	@Override
	public boolean connect() {
		/*
		 * Log the device path and baud rate.
		 */
		File device = new File(path);
		LogUtil.log(2, DEBUG, TAG,
				"connect SerialPort ('" + path + "', " + baudRate + ")");

		/*
		 * Check the permission for read/write to the device path.
		 */
		if (!device.canRead() || !device.canWrite()) {
			// If the device is not readable and writable, a root shell runs chmod 666 on it. Any
			// failure here returns false before the port is opened.
			try {
				Process process = Runtime.getRuntime().exec("/system/bin/su");

				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";

				process.getOutputStream().write(cmd.getBytes());
				process.getOutputStream().flush();
				// waitFor() blocks until the shell ends after the scripted exit. A nonzero status
				// counts as failure.
				if (process.waitFor() != 0) {
					LogUtil.log(
							0,
							DEBUG,
							TAG,
							"failed to obtain permission for serial port ('"
									+ path + "', " + baudRate + ")");
					return false;
				}

				// A zero exit status alone does not prove the mode changed, so access is checked
				// again.
				if (!device.canRead() || !device.canWrite()) {
					LogUtil.log(
							0,
							DEBUG,
							TAG,
							"failed to obtain permission for serial port ('"
									+ path + "', " + baudRate + ")");
					return false;
				}
			} catch (Exception e) {
				LogUtil.log(
						0,
						DEBUG,
						TAG,
						"failed to obtain permission for serial port ('"
								+ path + "', " + baudRate + ")");
				return false;
			}
		}

		/*
		 * Open the device connected in a serial port file.
		 */
		try {
			// A null or thrown result leaves fileDescriptor null, so isConnected() stays false.
			fileDescriptor = openSerialPort(device.getAbsolutePath(), baudRate);
			if (fileDescriptor == null) {
				LogUtil.log(0, DEBUG, TAG,
						"failed to open serial port ('" + path + "', "
								+ baudRate + ")");
				return false;
			}
		} catch (Exception e) {
			LogUtil.log(0, DEBUG, TAG,
					"failed to open serial port ('" + path + "', " + baudRate
							+ ")");
			return false;
		}

		return true;
	}

	@Override
	public void disconnect() {
		// Calling this again or before connect() does nothing.
		if (fileDescriptor == null) {
			return;
		}

		closeSerialPort(fileDescriptor);

		// Cleared so isConnected() reports false and a repeated disconnect() is a no-op.
		fileDescriptor = null;
	}

	@Override
	public boolean isConnected() {
		return fileDescriptor != null;
	}

	@Override
	public InputStream getInputStream() {
		// Each call wraps the same descriptor in a new stream. Use it only after connect()
		// returned true.
		return new FileInputStream(fileDescriptor);
	}

	@Override
	public OutputStream getOutputStream() {
		return new FileOutputStream(fileDescriptor);
	}

	@Override
	public boolean isAvailable() {
		/*
		 * Check the arguments for serial port.
		 */
		if (path == null || baudRate == 0) {
			// A null path or zero baud rate is rejected before any file access.
			LogUtil.log(0, DEBUG, TAG,
					"isAvailable() - failed to invalid arguments [["
							+ (path == null ? "null" : path) + "], " + baudRate
							+ "]");
			return false;
		}

		/*
		 * Check the permission for read/write to the device path.
		 */
		File device = new File(path);
		if (!device.canRead() || !device.canWrite()) {
			try {
				Process process = Runtime.getRuntime().exec("su");

				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";

				process.getOutputStream().write(cmd.getBytes());
				process.getOutputStream().flush();

				if (process.waitFor() != 0) {
					LogUtil.log(0, DEBUG, TAG,
							"isAvailable() - failed to obtain permission for serial port [["
									+ (path == null ? "null" : path) + "], "
									+ baudRate + "]");
					return false;
				}

				if (!device.canRead() || !device.canWrite()) {
					LogUtil.log(0, DEBUG, TAG,
							"isAvailable() - failed to obtain permission for serial port [["
									+ (path == null ? "null" : path) + "], "
									+ baudRate + "]");
					return false;
				}
			} catch (Exception e) {
				LogUtil.log(0, DEBUG, TAG,
						"isAvailable() - failed to obtain permission for serial port [["
								+ (path == null ? "null" : path) + "], "
								+ baudRate + "]");
				return false;
			}
		}

		/*
		 * Try to open the serial port.
		 */
		FileDescriptor fileDescriptor = null;
		try {
			// The probe opens into a local descriptor, so the field and connection state stay
			// unchanged.
			fileDescriptor = openSerialPort(device.getAbsolutePath(), baudRate);
			if (fileDescriptor == null) {				
				LogUtil.log(0, DEBUG, TAG,
						"isAvailable() - failed to open serial port [["
								+ (path == null ? "null" : path) + "], "
								+ baudRate + "]");
				return false;
			}
		} catch (Exception e) {
			LogUtil.log(0, DEBUG, TAG,
					"isAvailable() - failed to open serial port [["
							+ (path == null ? "null" : path) + "], " + baudRate
							+ "]");
			return false;
		}

		/*
		 * Close the device connected in a serial port file.
		 */
		if (fileDescriptor != null) {
			// The probe waits 50 ms before closing the descriptor it just opened.
			SysUtil.sleep(50L);

			closeSerialPort(fileDescriptor);
		}

		return true;
	}

	@Override
	public int getType() {
		return 0;
	}
}
