/*
 * Implements Transport for the CSI kind without any underlying link. connect, isConnected and
 * isAvailable report true whatever has happened, disconnect changes nothing, and getType returns
 * TYPE_CSI.
 */
package com.jaldetor.lib.transport.csi;

import com.jaldetor.lib.BuildInfo;
import com.jaldetor.lib.transport.Transport;
import com.jaldetor.lib.transport.TransportType;
import com.jaldetor.lib.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;

// Stub transport: every call only logs and returns a fixed value.
public class CsiTransport implements Transport {
	
	private static final String TAG = "CSIMotorola";
	private static final boolean DEBUG = BuildInfo.DEBUG;
	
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
		return TransportType.TYPE_CSI;
	}
	@Override
	public InputStream getInputStream() {	
		LogUtil.log(3, DEBUG, TAG, "getInputStream()");
		// Returns null rather than a stream, so a caller must check before reading through this
		// transport.
		return null;
	}
	@Override
	public OutputStream getOutputStream() {	
		LogUtil.log(3, DEBUG, TAG, "getOutputStream()");
		// Returns null as well, so writes need the same null check.
		return null;
	}

}
