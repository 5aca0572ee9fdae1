/*
 * Runs a TCP client thread that copies bytes from a piped input stream to a socket. A
 * ReceiverThread reads the socket and passes each read to a PacketHandler. The handler gets
 * message 100 once the socket streams are open and message 101 when sending ends. Each thread
 * stops the other: the receiver interrupts this thread when its read loop ends, and this thread
 * interrupts and then joins the receiver before it returns.
 */
package com.jaldetor.lib.remote.thread;

import android.os.Handler;

import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WifiRemoteClient extends Thread
{
	private static final String LOG_TAG = "WifiRemoteClient";
	private static final boolean VERBOSE = true;
	private final int port;
	private final Handler handler;
	/**
	 * Only one of host and inetAddress is set, depending on the constructor; host is used whenever
	 * it is non-null.
	 */
	private String host;
	private InetAddress inetAddress;
	private final PipedInputStream pipedInput;
	private OutputStream outputStream;
	private Thread receiverThread;
	private final int bufferSize;

	private boolean cancelled = false;

	public WifiRemoteClient(String host, int port, PipedInputStream pipedInput, Handler handler, int bufferSize)
	{
		this.handler = handler;
		this.host = host;
		this.port = port;
		this.pipedInput = pipedInput;
		this.bufferSize = bufferSize;
	}

	public WifiRemoteClient(InetAddress inetAddress, int port, PipedInputStream pipedInput, Handler handler, int bufferSize)
	{
		this.handler = handler;
		this.inetAddress = inetAddress;
		this.port = port;
		this.pipedInput = pipedInput;
		this.bufferSize = bufferSize;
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
	public void run()
	{
		LogUtil.log(3, VERBOSE, LOG_TAG, "Start");

		Socket socket = null;
		try
		{
			// A failed connect is treated the same as no socket: the thread returns without
			// sending any handler message.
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
			InputStream serverInput = socket.getInputStream();
			outputStream = socket.getOutputStream();
			receiverThread = new ReceiverThread(this, serverInput, handler);
			receiverThread.start();

			byte[] bytes = new byte[16384];
			// Client connected
			handler.sendEmptyMessage(100);
			while (!shouldStop())
			{
				// Blocks until data or end of stream arrives, so cancel() or an interrupt from the
				// receiver takes effect only after this read returns or throws.
				int len = pipedInput.read(bytes);

				if (len == -1)
				{
					LogUtil.log(3, VERBOSE, LOG_TAG, "Stream pipe closed!");
					break;
				}

				if (len > 0)
				{
					outputStream.write(bytes, 0, len);
					LogUtil.log(3, VERBOSE, LOG_TAG, "Written " + len + " bytes to " + host);
				}
			}
		}
		catch (IOException e)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Socket I/O error!");
		}

		// Runs after a normal exit and after an I/O error. If closing the pipe throws, the output
		// stream is not closed here.
		try
		{
			pipedInput.close();
			outputStream.close();
		}
		catch (IOException e)
		{
			LogUtil.log(0, VERBOSE, LOG_TAG, "Failed to close streams!");
			e.printStackTrace();
		}

		// Client disconnected
		handler.sendEmptyMessage(101);

		// The receiver may still be blocked in a socket read. Interrupting it lets its
		// shouldStop() check end its loop, and join waits for it to finish.
		if (receiverThread.isAlive())
		{
			if (!receiverThread.isInterrupted())
			{
				receiverThread.interrupt();
			}
			try
			{
				receiverThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		LogUtil.log(3, VERBOSE, LOG_TAG, "Stop");
	}

	/**
	 * A non-static inner class: handler, bufferSize and shouldStop() refer to the outer instance.
	 */
	private class ReceiverThread extends Thread
	{
		private final Thread parentThread;
		private final InputStream input;
		private final PacketHandler dataChannel;

		ReceiverThread(Thread parent, InputStream serverInput, Handler handler)
		{
			parentThread = parent;
			input = serverInput;
			dataChannel = new PacketHandler(handler);
		}

		@Override
		public void run()
		{
			LogUtil.log(3, VERBOSE, LOG_TAG, "Start receiver thread.");

			if (input == null)
			{
				LogUtil.log(0, VERBOSE, LOG_TAG, "Input Stream is null!");
				return;
			}

			// This checks the outer client's handler; the constructor argument is used only to
			// build the packet handler.
			if (handler == null)
			{
				LogUtil.log(0, VERBOSE, LOG_TAG, "Handler is null!");
				return;
			}

			// The outer bufferSize is used as the heartbeat interval value.
			dataChannel.setHeartbeatInterval(bufferSize);

			try
			{
				byte[] bytes = new byte[16384];
				// shouldStop() checks the outer cancelled flag and this receiver thread's own
				// interrupt state.
				while (!shouldStop())
				{
					int len = input.read(bytes);

					if (len == -1)
					{
						LogUtil.log(3, VERBOSE, LOG_TAG, "Socket closed!");
						break;
					}

					if (len > 0)
					{
						dataChannel.handlePacket(bytes, len);
					}
				}

				input.close();
			}
			catch (IOException e)
			{
				LogUtil.log(0, VERBOSE, LOG_TAG, "Socket I/O error!");
			}

			dataChannel.stopHeartbeat();
			dataChannel.stopBuffering();

			// Ends the sender even when it is waiting on the pipe, so the socket loss leads to
			// cleanup and message 101.
			if (!parentThread.isInterrupted())
			{
				parentThread.interrupt();
			}
			LogUtil.log(3, VERBOSE, LOG_TAG, "Stop receiver thread.");
		}
	}
}
