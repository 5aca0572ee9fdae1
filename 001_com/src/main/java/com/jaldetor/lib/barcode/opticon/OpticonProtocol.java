/*
 * Drives a serial scanner link. start() takes both streams from the IoChannel and starts a timeout
 * watcher thread and a receive thread, so it must run before any send; stop() tears both down and
 * wakes any blocked sender. Outgoing frames are ESC, then the payload, then CR. transmit() arms
 * the shared CommandResponse holder, writes, starts the timer and blocks until the receive thread
 * delivers ACK, NAK or unknown data, or the watcher delivers TIME_OUT. STX frames with a 6-digit
 * decimal length carry barcodes and go to the listener, not the holder.
 */
package com.jaldetor.lib.barcode.opticon;

import android.os.SystemClock;

import com.jaldetor.lib.barcode.vendor.opticon.OpticonCommand;
import com.jaldetor.lib.barcode.vendor.opticon.type.OpticonBarcodeType;
import com.jaldetor.lib.event.ScanOpticonEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public class OpticonProtocol {
	private static final String TAG = OpticonProtocol.class.getSimpleName();
	private static final boolean LOG_ENABLED = true;

	private static final byte STX = (byte) 0x02;
	private static final byte ACK = (byte) 0x06;
	private static final byte NAK = (byte) 0x15;
	private static final byte CR  = (byte) 0x0D;

    /**
     * Used to turn barcode payload bytes into text; it can be changed at runtime through
     * setCharsetName().
     */
    private static final String DEFAULT_CHARSET = "GB18030";
    private String charsetName;

	/**
	 * Milliseconds the watcher allows after a send before it reports TIME_OUT; a value of 0 or
	 * less turns off TIME_OUT reporting.
	 */
	private static final int DEFAULT_TIMEOUT = 300;
	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Uptime in milliseconds when the current wait began; 0 means no timer is running, which is
	 * why resetWatch() writes 0.
	 */
	private long watchStartTime = 0;

	private final ScanOpticonEventListener listener;
	private final IoChannel serialPort;
	private ReceiveThread receiveThread;
	private CommandResponse responseHolder;
	private WatchThread watchThread;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Cleared by the receive thread each time an STX barcode frame is parsed.
	 */
	private boolean waiting;

	public OpticonProtocol(IoChannel serialPort, ScanOpticonEventListener listener) {
		this.listener = listener;
		this.serialPort = serialPort;

		receiveThread = null;
		responseHolder = null;
		watchThread = null;

        charsetName = DEFAULT_CHARSET;
    }

	public void start() {
		LogUtil.log(2, LOG_ENABLED, TAG, "Start Opticon Protocol");
		inputStream = serialPort.getInputStream();
		outputStream = serialPort.getOutputStream();
		responseHolder = new CommandResponse();
		watchThread = new WatchThread();
		watchThread.start();
		receiveThread = new ReceiveThread();
		receiveThread.start();
	}

	/**
	 * Threads are stopped first so nothing writes to the streams after they close. Cancelling the
	 * holder wakes any thread blocked in transmit(), which then finds no ACK and returns false.
	 */
	public void stop() {
		LogUtil.log(2, LOG_ENABLED, TAG, "Stop Opticon Protocol");

		if (watchThread != null) {
			watchThread.cancel();
			watchThread = null;
		}

		if (receiveThread != null) {
			receiveThread.cancel();
			receiveThread = null;
		}

		if (responseHolder != null) {
			responseHolder.cancel();
			responseHolder = null;
		}

		if (outputStream != null) {
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
	}

	public boolean isWaiting() {
		synchronized (this) {
			return waiting;
		}
	}

	public void setWaiting(boolean mode) {
		synchronized (this) {
			waiting = mode;
		}
	}

    public String getCharsetName() {
        synchronized (this) {
            return charsetName;
        }
    }

    /**
     * Rejects a charset the platform cannot encode and keeps the previous one.
     */
    public boolean setCharsetName(String charsetName) {
        if (!Charset.isSupported(charsetName)) {
            LogUtil.log(0, LOG_ENABLED, TAG,
                    String.format(Locale.US, "%s is not supported!", charsetName));
            return false;
        }
        this.charsetName = charsetName;
        return true;
    }

	/**
	 * Arms the holder with the command but does not wait, so a later ACK or NAK is stored in the
	 * holder without anyone reading it.
	 */
	public synchronized boolean sendCommand(OpticonCommand command) {
		byte[] data = command.getBytes();
		responseHolder.setRequest(command);
		ByteBuffer frame = ByteBuffer.allocate(2 + data.length);
		frame.put((byte) 0x1b);
		if (data != null) {
	        frame.put(data);
		}
		frame.put((byte) 0x0d);
		byte[] frame2 = frame.array();
		try {
			receiveThread.write(frame2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Frames the payload as ESC + data + CR. For example, {0x41, 0x42} gives a 4-byte buffer 1B 41
	 * 42 0D, which is why the allocation is 2 + data.length.
	 */
	public synchronized boolean sendBytes(byte[] data) {
		ByteBuffer frame = ByteBuffer.allocate(2 + data.length);
		frame.put((byte) 0x1b);
		if (data != null) {
	        frame.put(data);
		}
		frame.put((byte) 0x0d);
		byte[] frame2 = frame.array();
		try {
			receiveThread.write(frame2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Waits for the reply. For a non-parameter command, the ACK itself is stored as one byte of
	 * response data, but there is no stream to receive it.
	 */
	public synchronized boolean sendCommandAndWait(OpticonCommand command) {
		return transmit(command, command.getBytes(), null);
	}

	/**
	 * On ACK, outStream is reset and then filled with the reply. For an ordinary command, that is
	 * the single ACK byte 0x06.
	 */
	public synchronized boolean sendAndReadResponse(OpticonCommand command, ByteArrayOutputStream outStream) {
		return transmit(command, command.getBytes(), outStream);
	}

	/**
	 * Tags the request as PARAM_REQUEST, so CR-terminated reply bytes are kept as data until the
	 * ACK ends the wait. The reply stays in the holder because no stream is passed.
	 */
	public synchronized boolean requestParam(byte[] parameter) {
		return transmit(OpticonCommand.PARAM_REQUEST, parameter, null);
	}

	/**
	 * Synchronized so only one request is outstanding at a time, because every request shares one
	 * holder. The holder is armed before the bytes go out, so a fast reply still finds it active.
	 */
	public synchronized boolean transmit(OpticonCommand command, byte[] parameter, ByteArrayOutputStream outStream) {
		// stop() may clear responseHolder during the wait, so this call keeps the holder it armed.
		CommandResponse holder = responseHolder;
		holder.setRequest(command);
		sendBytes(parameter);
		startWatch();

		LogUtil.log(0, LOG_ENABLED, TAG, "+ waitResponse");
		holder.waitResponse();
		LogUtil.log(0, LOG_ENABLED, TAG, "- waitResponse");

		// A null reply is treated as UNKNOWN so the switch falls to the default failure branch.
		// This happens when cancel() or stop() wakes the waiter without a reply.
		OpticonCommand resCmd = holder.getResponse();
		if (resCmd == null) {
			resCmd = OpticonCommand.UNKNOWN;
		}
		switch (resCmd) {
		case RECV_ACK:
			break;

		case RECV_NAK:
			LogUtil.log(0, LOG_ENABLED, TAG,
					String.format(Locale.US, "failed to send packet (%s,  [%s]) - response NAK",
							command.toString(),
							ArrayUtil.toHexString(parameter)));
			return false;

		case TIME_OUT:
			LogUtil.log(0, LOG_ENABLED, TAG,
					String.format(Locale.US, "failed to send packet (%s,  [%s]) - Timeout",
							command.toString(),
							ArrayUtil.toHexString(parameter)));
            // == compares array references, not contents. A timeout counts as success only when
            // parameter is the same array instance that TRANSMIT_SW_VERSION.getBytes() returns
            // here.
            if (parameter == OpticonCommand.TRANSMIT_SW_VERSION.getBytes()) {
                LogUtil.log(0, LOG_ENABLED, TAG, "ACK is disabled??");
            } else {
                return false;
            }
			break;

		default:
			LogUtil.log(0, LOG_ENABLED, TAG, "resCmd : "+resCmd.toString());
			return false;
		}

		// Copies data only after success. A parameter reply arrives as the bytes before CR, and
		// the ACK that follows leaves that data in place.
		if ((outStream != null)
			&& holder.hasResponseData()) {
			outStream.reset();
			try {
				outStream.write(holder.getResponseData());
				outStream.flush();
			} catch (IOException e) {
				LogUtil.log(0, LOG_ENABLED, TAG,
						String.format(Locale.US, "failed to send packet [%s]", ArrayUtil.toHexString(parameter)));
				return false;
			}
		}

		return true;
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}

	/**
	 * Sends no signal to the watcher. It only records a nonzero start time, which the watcher
	 * polls.
	 */
	private void startWatch() {
		LogUtil.log(3, LOG_ENABLED, TAG, "Watching Start!!!");
		watchStartTime = SystemClock.elapsedRealtime();
    }

	private void resetWatch() {
		LogUtil.log(3, LOG_ENABLED, TAG, "Watching Reset!!!");
		watchStartTime = 0;
    }

	/**
	 * SystemClock.elapsedRealtime() counts up from boot, so a started timer is always above 0.
	 */
	private boolean isWatching() {
        return (watchStartTime > 0) ? true : false;
    }

	private long elapsedSinceWatch() {
	    return (SystemClock.elapsedRealtime() - watchStartTime);
    }

	// Communicate Class start
	private static class CommandResponse {
		private OpticonCommand request = OpticonCommand.UNKNOWN;
		private OpticonCommand response = OpticonCommand.UNKNOWN;
		private byte[] responseData = null;
		private boolean active;

		public CommandResponse() {
			setState(false, "CommandResponse");
		}

		/**
		 * Clears the previous reply and data, so a stale ACK or stale parameter bytes cannot leak
		 * into the next transmit().
		 */
		public void setRequest(OpticonCommand command) {
			request = command;
			response = OpticonCommand.UNKNOWN;
			responseData = null;
			setState(true, "setReqCommand");
		}

		public OpticonCommand getRequest() {
			return this.request;
		}

		public void waitResponse() {
            try {
            	LogUtil.log(2, LOG_ENABLED, TAG, "waitResponse()");
                synchronized (this) {
                	// setRequest() armed the holder before the send, so a reply that came first
                	// has already cleared it and there is nothing to wait for.
                	while (active) {
                		wait();
                	}
                }
			} catch (InterruptedException err) {
				LogUtil.log(0, LOG_ENABLED, TAG, "Fialed to wait " + this.request + " command response");
			}
		}

		/**
		 * Leaves responseData as it is. A null resCmd keeps the holder active, and a reply that
		 * arrives while the holder is inactive is only logged.
		 */
		public void setResponse(OpticonCommand resCmd) {
			if (active) {
				response = resCmd;
				if (resCmd != null) {
					setState(false, "setResponse");
					synchronized (this) {
						notifyAll();
					}
				}
			} else {
				LogUtil.log(0, LOG_ENABLED, TAG, "failed to setResponse(" + resCmd + ")");
			}
		}

		/**
		 * Stores parameter data with a null command, so the waiter stays blocked. The ACK that
		 * follows goes through setResponse(), which keeps this data, so transmit() can still
		 * return it.
		 */
		public void setResponseBytes(byte[] responseData) {
			setResponseData(null, responseData);
		}


		/**
		 * Stores the data even when command is null. Only a non-null command ends the wait and
		 * wakes the waiter.
		 */
		public void setResponseData(OpticonCommand command, byte[] responseData) {
			if (active) {
				this.response = command;
				this.responseData = responseData;

				if (command != null) {
					setState(false, "setResponse 2");

					synchronized (this) {
						notifyAll();
					}
				}
			} else {
				LogUtil.log(0, LOG_ENABLED, TAG, "failed to setResponse(" + command + ")");
			}
		}

		/**
		 * Leaves response untouched, so the woken waiter sees whatever value setRequest() left,
		 * normally UNKNOWN.
		 */
		public void cancel() {
			if (active) {
				setState(false, "cancel");
				synchronized (this) {
					notifyAll();
				}
			}
		}

		public synchronized boolean isActive() {
			return active;
		}

		public synchronized OpticonCommand getResponse() {
			return response;
		}

		public synchronized byte[] getResponseData() {
			return responseData;
		}

		public synchronized boolean hasResponseData() {
			if (responseData != null) {
				return true;
			}
			return false;
		}

		private void setState(boolean flag, String stateName) {
			LogUtil.log(0, LOG_ENABLED, TAG,
					String.format(Locale.US, "%s, set to %s", stateName, Boolean.valueOf(flag)));
			active = flag;
		}
	}

	// Read thread start
	private class ReceiveThread extends Thread {
		private static final int BUFFER_SIZE = 4096;
		private boolean running;

		public ReceiveThread() {
			running = false;
		}

		public synchronized void write(byte[] data) throws IOException {
			try {
				if (outputStream != null) {
		        	LogUtil.log(3, LOG_ENABLED, TAG, String.format(Locale.US, "SEND. [%s]", ArrayUtil.toHexString(data)));
	            	outputStream.write(data);
				}
			} catch (IOException e) {
	        	LogUtil.log(0, LOG_ENABLED, TAG, "failed to write send data");
	            throw e;
			}
		}

		/**
		 * closeStreams() clears running, so the read loop ends at its next check, and join() then
		 * waits for it. The join is skipped when the thread has already ended or both outer
		 * streams are null.
		 */
		public synchronized void cancel() {
			closeStreams();

			if (isAlive() && ((inputStream != null) || (outputStream != null))) {
				try {
					join();
				} catch (Exception e) {
					LogUtil.log(0, LOG_ENABLED, TAG, "failed to join data receive thread.");
				}
			}
        	LogUtil.log(2, LOG_ENABLED, TAG, "Cancel data receive thread");
		}

		private void closeStreams() {
			running = false;
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				LogUtil.log(0, LOG_ENABLED, TAG, "failed to close input stream.");
			}

			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
				LogUtil.log(0, LOG_ENABLED, TAG, "failed to close output stream.");
			}

		}

        @Override
	    public void run() {
        	 LogUtil.log(2, LOG_ENABLED, TAG, "Start data receive thread");

    		 byte[] buffer = new byte[BUFFER_SIZE];
    		 int totalReceiveBytes = 0;

             running = true;

             while (running) {
            	 try {
            		 if (inputStream.available() == 0) {
            			 SysUtil2.sleep(10L);
            			 continue;
            		 }

            		 int readBytes = inputStream.read(buffer, totalReceiveBytes, BUFFER_SIZE - totalReceiveBytes);
            		 LogUtil.log(3, LOG_ENABLED, TAG,
            				 String.format(Locale.US, "RECV. [%s] - [%d, %d]",
                                ArrayUtil.toHexString(buffer, totalReceiveBytes, readBytes), readBytes, totalReceiveBytes));

            		 if (readBytes > 0) {
            			 totalReceiveBytes += readBytes;

            			 // Several frames can come in one read, for example an ACK followed by a
            			 // barcode, so parsing repeats until what remains is incomplete.
            			 while (hasCompleteFrame(buffer, totalReceiveBytes)) {
            				 totalReceiveBytes = parseFrame(buffer, totalReceiveBytes);
							LogUtil.log(3, LOG_ENABLED, TAG, "Analyze, totalReceiveBytes :"+totalReceiveBytes);
            			 }

            			 // A partial frame that fills all 4096 bytes can never finish, so the
            			 // whole buffer is dropped.
            			 if (totalReceiveBytes >= BUFFER_SIZE) {
            				 LogUtil.log(0, LOG_ENABLED, TAG, "receive buffer full without a complete frame, discarding");
            				 totalReceiveBytes = 0;
            			 }
            		 }	//END if (readBytes > 0)
            	 } catch (Exception e) {
            		 // Any read or parse error closes both streams and clears running, which ends
            		 // this loop.
            		 LogUtil.log(0, LOG_ENABLED, TAG, "failed to receive data...");
            		 closeStreams();
            	 }
             }

             LogUtil.log(2, LOG_ENABLED, TAG, "Stop data receive thread");
	    }

		/**
		 * Chooses the frame type from the first byte. An STX frame needs the 7-byte header and its
		 * full length, a single ACK or NAK byte is enough, and any other data needs a CR somewhere
		 * in the buffer.
		 */
		private boolean hasCompleteFrame(byte[] buffer, int size) {
			if (size < 1) {
				return false;
			}
			LogUtil.log(3, LOG_ENABLED, TAG,
					String.format(Locale.US, "%s,  %d", ArrayUtil.toHexString(buffer, 0, size), size));

			boolean hasFrame = false;
			int readPos = 0;
			switch (buffer[readPos]) {
			case STX:
				if (size < 7)
					break;
				// STX + 6-digit length + data + barcode type + trailing byte
				int dataSize = decodeFrameLength(buffer);

				// Reporting a bad length as a complete frame lets parseFrame() drop one byte and
				// resync, instead of waiting for more bytes forever.
				if (dataSize < 0) {
					// malformed length field, parseFrame() drops the leading byte
					hasFrame = true;
				} else if (size >= dataSize) {
					LogUtil.log(3, LOG_ENABLED, TAG, "===>>> received decode data");
					hasFrame = true;
				}
				break;

			case ACK:
			case NAK:
				LogUtil.log(3, LOG_ENABLED, TAG, "===>>> received ACK/NAK");
				hasFrame = true;
				break;

			default:
				if (size <= 1)
					break;

				for (int count = 0; count < size; count++) {
					if (buffer[count] == CR) {
						LogUtil.log(3, LOG_ENABLED, TAG, "===>>> received param data");
						hasFrame = true;
						break;
					}
				}
			}

			return hasFrame;
		}

		// Returns the total length of the STX frame at the start of the buffer, or -1 if the
		// length field is not 6 decimal digits or the frame cannot fit in the receive buffer
		private int decodeFrameLength(byte[] buffer) {
			int dataSize = 0;
			for (int i = 1; i <= 6; i++) {
				byte digit = buffer[i];
				if (digit < '0' || digit > '9') {
					return -1;
				}
				dataSize = dataSize * 10 + (digit - '0');
			}
			// Example: the digits "000005" give 5 data bytes, so the frame is 1 + 6 + 5 + 1 + 1 =
			// 14 bytes. The cap of 4096 allows at most 4087 data bytes.
			int frameLength = 1 + 6 + dataSize + 1 + 1;
			return (frameLength <= BUFFER_SIZE) ? frameLength : -1;
		}

		// Consumes one frame from the start of the buffer and returns the number of bytes left
		private int parseFrame(byte[] buffer, int size) {
			int parsedBytesCount = 0;
        	byte[] readInfo = new byte[6];
      	  	String barcode = "";

        	LogUtil.log(3, LOG_ENABLED, TAG,
        			String.format(Locale.US, "RECV. Analyze, [%s] - [%d]", ArrayUtil.toHexString(buffer, 0, size), size));
        	ByteBuffer byteBuff = ByteBuffer.wrap(buffer, 0, size);
			byte stx = byteBuff.get();
			switch (stx) {
				case STX:
					if (decodeFrameLength(buffer) < 0) {
						LogUtil.log(0, LOG_ENABLED, TAG, "invalid decode data length, skipping byte");
						parsedBytesCount++;
						break;
					}

					synchronized (this) {
						waiting = false;
					}

					parsedBytesCount++;

					byteBuff.get(readInfo);
		            // The digits were already checked by decodeFrameLength(), so this parse cannot
		            // fail.
		            int readDataSize = Integer.parseInt(new String(readInfo));
					parsedBytesCount += readInfo.length;

					byte[] readData = new byte[readDataSize];
					byteBuff.get(readData);
					parsedBytesCount += readData.length;

					byte barcodeType = byteBuff.get();
					parsedBytesCount++;

					// trailing byte after the barcode type
					parsedBytesCount++;

					OpticonBarcodeType opticonBarcodeType = OpticonBarcodeType.valueOf(barcodeType);

					// If the charset is unsupported, barcode stays empty and the listener still
					// gets the event.
					try {
						barcode = new String(readData, charsetName);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					LogUtil.log(3, LOG_ENABLED, TAG, "barcode : "+barcode);
					listener.onScannerEvent(opticonBarcodeType, 'x', barcode);
					break;

				case ACK:
					parsedBytesCount++;
					// Stops the timeout clock first, so the watcher cannot replace this ACK with
					// TIME_OUT.
					resetWatch();
                    // For a parameter request, setResponse() keeps the bytes stored earlier by
                    // setResponseBytes(). Any other request stores the ACK byte itself as its
                    // reply data.
                    if (responseHolder.request == OpticonCommand.PARAM_REQUEST) {
                        responseHolder.setResponse(OpticonCommand.RECV_ACK);
                    } else {
                        byte[] resData2 = new byte[1];
                        System.arraycopy(buffer, 0, resData2, 0, 1);
                        responseHolder.setResponseData(OpticonCommand.RECV_ACK, resData2);
                    }
					break;

				case NAK:
					parsedBytesCount++;
					resetWatch();
					byte[] resData1 = new byte[1];
                    System.arraycopy(buffer, 0, resData1, 0, 1);
                    responseHolder.setResponseData(OpticonCommand.RECV_NAK, resData1);
					break;

				default:
					int count;
					// count ends just past the first CR. Example: 41 42 0D gives count 3, the
					// reply data 41 42 and 3 consumed bytes.
					for (count = 0; count < size; count++) {
                        if (buffer[count] == CR) {
                            count++;
                            break;
                        }
                    }

                    if (responseHolder.request == OpticonCommand.PARAM_REQUEST) {
                        LogUtil.log(3, LOG_ENABLED, TAG, "received param data");
                        byte[] resData = new byte[count-1];
                        System.arraycopy(buffer, 0, resData, 0, resData.length);
                        LogUtil.log(3, LOG_ENABLED, TAG,
                        		String.format(Locale.US, "PARAM. [%s]", ArrayUtil.toHexString(resData, 0, resData.length)));
                        responseHolder.setResponseBytes(resData);
                    } else {
                        LogUtil.log(0, LOG_ENABLED, TAG,
                        		String.format(Locale.US, "!!!!! Unknown data received [%s] !!!!!", ArrayUtil.toHexString(buffer, 0, size)));
                        // Data that is not a parameter reply releases any waiter, and transmit()
                        // then treats the call as failed.
                        responseHolder.cancel();
                    }
                    parsedBytesCount += count;
					break;
			}

			int remainSize = size - parsedBytesCount;
			if (remainSize > 0) {
				System.arraycopy(buffer, parsedBytesCount, buffer, 0, remainSize);
			}
			return remainSize;
		}

		private boolean isValidFrame(ByteBuffer buffer, short checksum) {
			return true;
		}

		private void skipFrame(ByteBuffer buffer) {
		}

	}	// END class ReceiveThread

	/**
	 * Polls every 500 ms, so with the default 300 ms timeout a missing reply is reported between
	 * about 300 and 800 ms after the send.
	 */
	private class WatchThread extends Thread {
		private static final long WATCH_INTERVAL = 500;

		private boolean running;

		public WatchThread() {
			running = false;
		}

		@Override
		public void run() {
			LogUtil.log(3, LOG_ENABLED, TAG, "Start Watching Thread");

			// The loop runs while running is false. cancel() sets it to true and interrupts the
			// sleep so that the loop ends.
			while (!running) {
				try {
					Thread.sleep(WATCH_INTERVAL);
				} catch (InterruptedException ignored) {
				}

				if (isWatching()) {
					long elapsedTime = elapsedSinceWatch();
					LogUtil.log(3, LOG_ENABLED, TAG,
							String.format(Locale.US, "Watching [%d, %d]",
									Long.valueOf(elapsedTime), Integer.valueOf(timeout)));
					// The timer resets even when timeout is 0 or less. In that case no TIME_OUT is
					// sent and transmit() waits only for a reply from the device.
					if (elapsedTime > timeout) {
						if (timeout > 0) {
							responseHolder.setResponse(OpticonCommand.TIME_OUT);
						}
						resetWatch();
					}
				}	// END if (isWatching())
			}	// END while ()
		}	// END run()

		public void cancel() {
			running = true;
			interrupt();
			LogUtil.log(2, LOG_ENABLED, TAG, "Stop Watching Thread");
	    }

	}	// END class WatchThread

}	// END class OpticonProtocol
