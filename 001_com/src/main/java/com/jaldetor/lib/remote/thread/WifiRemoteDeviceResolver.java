/*
 * Resolves the details of a remote device over one TCP connection using a two-step exchange. run()
 * sends command 0 and feeds each socket read to a PacketHandler, with itself as the listener. The
 * result for command 0 is parsed into a device detail and triggers command 1. The result for
 * command 1 adds the status bytes and the address, then posts message 44 with the device. That
 * ends the read loop. The exchange relies on the result for 0 arriving before the result for 1.
 */
package com.jaldetor.lib.remote.thread;

import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WifiRemoteDeviceResolver extends Thread implements PacketHandler.PacketListener
{
	private static final String LOG_TAG = "WifiRemoteDeviceResolver";
	private static final boolean VERBOSE = true;
	private final int port;
	private final Handler handler;
	private String host;
	private InetAddress inetAddress;
	private InputStream inputStream;
	private OutputStream outputStream;
	private final PacketHandler dataChannel;
	/**
	 * Created by the result for command 0. The result for command 1 then fills in the remaining
	 * fields of this same object.
	 */
	private RemoteDevice.Detail device;
	private boolean deviceReceived = false;

	private boolean cancelled = false;

	public WifiRemoteDeviceResolver(String host, int port, Handler handler)
	{
		this.handler = handler;
		this.host = host;
		this.port = port;
		dataChannel = new PacketHandler(handler);
	}

	public WifiRemoteDeviceResolver(InetAddress inetAddress, int port, Handler handler)
	{
		this.handler = handler;
		this.inetAddress = inetAddress;
		this.port = port;
		dataChannel = new PacketHandler(handler);
	}

	public void cancel()
	{
		cancelled = true;
	}

	private boolean shouldStop()
	{
		return cancelled || Thread.currentThread().isInterrupted();
	}

	@Override
	public void onPacket(RemotePacket p)
	{
		RemotePacket packet = p;
		// Packets that are not results are ignored. Only a result's previous command selects the
		// step.
		if (packet.isResult())
		{
			int cmd = packet.getPreviousCmd();
			// 0: device information, 1: device status
			if (cmd == 0)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Received device information.");

				device = RemoteDevice.parseFrom(packet.getData());

				// Command 1 is sent with no payload. It is sent from inside onPacket, during
				// run()'s read loop.
				byte[] data = null;
				RemotePacket requestPacket = RemotePacket.makeCommandPacket(1, data);
				if (requestPacket != null)
				{
					try
					{
						outputStream.write(requestPacket.toBytes());
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (cmd == 1)
			{
				LogUtil.log(3, VERBOSE, LOG_TAG, "Received device status.");

				// run() fills host from inetAddress when one was given, so the address string is
				// present with either constructor.
				device.mAddress = host;

				byte[] data = packet.getData();
				// The status payload needs at least two bytes; the third is optional. For example,
				// data {1, 0} gives a barcode status of 1, an RFID status of 0 and mForceConnect
				// 0.
				device.mBarcodeStatus = data[0];
				device.mRfidStatus = data[1];
				device.mForceConnect = data.length >= 3 ? data[2] : 0;

				// Device resolved
				handler.obtainMessage(44, device).sendToTarget();
				// run() checks this after the current read has been handled, then stops reading.
				deviceReceived = true;
			}
		}
	}

	@Override
	public void run()
	{
		LogUtil.log(3, VERBOSE, LOG_TAG, "Start");

		Socket socket = null;
		if (inetAddress != null)
		{
			// Converting the address to a host string means the host branch below is taken with
			// either constructor.
			host = inetAddress.getHostAddress();
		}
		try
		{
			socket = (host != null) ? (new Socket(host, port)) : (new Socket(inetAddress, port));
		}
		catch (IOException e)
		{
			socket = null;
		}

		if (socket == null)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Socket is null!");
			return;
		}

		if (handler == null)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Handler is null!");
			return;
		}

		try
		{
			LogUtil.log(3, VERBOSE, LOG_TAG, "Connecting to server[" + ((host != null) ? host : inetAddress) + ", " + port + "]...");
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			byte[] bytes = new byte[16384];
			byte[] data = null;
			RemotePacket packet = RemotePacket.makeCommandPacket(0, data);
			if (packet != null)
			{
				outputStream.write(packet.toBytes());
				// The loop ends on a resolved device, a stop request, end of stream or an I/O
				// error. Each of these falls through to closing both streams.
				while (!deviceReceived && !shouldStop())
				{
					int len = inputStream.read(bytes);

					if (len == -1)
					{
						LogUtil.log(3, VERBOSE, LOG_TAG, "Socket closed!");
						break;
					}

					if (len > 0)
					{
						LogUtil.log(3, true, LOG_TAG, "read " + len + " bytes from " + host + "(port:" + port + ")");
						// Passes this object as the listener, so parsed packets reach onPacket
						// while still on this thread.
						dataChannel.handlePacketCallback(bytes, len, this);
					}
				}
			}
		}
		catch (IOException e)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Socket error!");
		}

		try
		{
			inputStream.close();
			outputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		LogUtil.log(3, VERBOSE, LOG_TAG, "Stop");
	}
}
