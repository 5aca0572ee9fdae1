/*
 * Runs one connection to a remote device on its own HandlerThread, over one of six transports
 * (serial, USB, BLE, Bluetooth SPP, Wi-Fi, Wi-Fi P2P) chosen by the device's type. startController
 * starts the thread, builds a MessageHandler on its looper, and launches a client thread for the
 * transport. That client gets the read end of a pipe plus the MessageHandler. Outgoing packets go
 * into the pipe's write end, and the client reports back through messages 100–105. Received
 * packets go to a response or data dispatcher, and status changes reach registered callbacks and
 * per-module handlers. A call count lets several users share one started controller; teardown
 * happens only when the count returns to zero.
 */
package com.jaldetor.lib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.handler.RemoteDataHandler;
import com.jaldetor.lib.handler.RemoteResponseHandler;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.remote.type.ModuleId;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;

public class RemoteController extends HandlerThread {

	private static final String TAG = "RemoteController";

	private static final boolean DEBUG = false;

    /**
     * getInstance returns this when non-null; clearInstance resets it only while the call count is
     * zero.
     */
    private static RemoteController mInstance;

    private Context mContext;

	/**
	 * Counts successful startController calls not yet matched by stopController; a positive value
	 * means the thread and transport client are up.
	 */
	private int mCallCount = 0;

    private RemoteDevice mRemoteDevice;

    /**
     * Set by message 100 and cleared by 101 and 105; decides whether message 102 writes or reports
     * failure and whether heartbeats are sent.
     */
    private boolean mIsConnected = false;
    private boolean mIsAvailable = false;

    /**
     * Both dispatchers stay null until the first valid setCallbackHandler call, so packets
     * received before that are silently dropped in message 103.
     */
    private RemoteResponseHandler mModuleCallbackDispatcher;
    private RemoteDataHandler mModuleHandlerDispatcher;

    /**
     * Built in startController on this thread's looper; every client thread posts here, so all
     * state changes in handleMessage run on the controller thread.
     */
    private MessageHandler mMessageHandler;

	/**
	 * Keyed by module ID; every stored callback receives the same onResult on connect, disconnect
	 * and refused sends.
	 */
	private HashMap<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();
	/**
	 * Keyed by module ID; only keys 0 and 1 are read here, to post disconnect notices with codes
	 * 111 and 121 respectively.
	 */
	private HashMap<Integer, Handler> mHandlers = new HashMap<Integer, Handler>();

	/**
	 * Passed to the USB, BLE, SPP, Wi-Fi and P2P client constructors; the serial client gets the
	 * baud rate instead.
	 */
	private int mModule;

	/**
	 * Each transport has a client thread and the write end of a pipe whose read end that client
	 * consumes; only the pair matching the device's type is ever set.
	 */
	private Thread mSerialClient;
	private PipedOutputStream mSerialWriter;

	private Thread mUsbClient;
	private PipedOutputStream mUsbWriter;

	private Thread mBtSppClient;
	private PipedOutputStream mBtSppWriter;

	private Thread mWifiClient;
	private PipedOutputStream mWifiWriter;

	private Thread mWifiP2pClient;
	private PipedOutputStream mWifiP2pWriter;

	private Thread mBleClient;
	private PipedOutputStream mBleWriter;

    /**
     * Resolved once in the constructor; only BLE connection uses the adapter, and it fails when
     * the adapter is null.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * While no instance is stored, each call builds and returns a new controller; otherwise the
     * stored one is returned and the arguments are ignored.
     */
    public static RemoteController getInstance(Context context, RemoteDevice remoteDevice, int module) {
    	if (mInstance == null) {
    		return new RemoteController(context, remoteDevice, module);
    	}

    	return mInstance;
    }

	/**
	 * Only onResult is invoked by this class; onStatus and onEvent are not called here.
	 */
	public static interface Callback {
		public void onStatus(int status);
		public void onEvent();
		public void onResult(boolean result, Object arg);
	}

    /**
     * Handles the numeric message codes posted by callers (102) and by transport clients (100,
     * 101, 103, 104, 105); unknown codes are ignored.
     */
    public class MessageHandler extends Handler {

		private MessageHandler(Looper looper) {
			super(looper);
		}

    	@Override
    	public void handleMessage(Message msg) {
    		LogUtil.log(3, DEBUG, TAG, "handleMessage() msg=" + msg.what);

    		switch (msg.what) {
    		// Connect and disconnect both report onResult(true, null), so a callback must read
    		// isConnected to tell them apart.
    		case 100: // remote device connected
    			mIsConnected = true;

    			notifyCallbacks(true, null);
    			break;

    		case 101: // remote device disconnected
    			mIsConnected = false;

    			notifyCallbacks(true, null);

    			// Forwarding depends on the call count: stopController decrements to zero before
    			// disconnecting, so a deliberate stop's disconnect is not forwarded to the module
    			// handlers, while an unexpected one while running is.
    			if (mCallCount > 0) {
        			Handler handler = (Handler) mHandlers.get(0);
        			if (handler != null) {
        				handler.obtainMessage(111, DeviceEvent.DISCONNECTED)
        						.sendToTarget();
        			}

        			handler = (Handler) mHandlers.get(1);
        			if (handler != null) {
        				handler.obtainMessage(121, DeviceEvent.DISCONNECTED)
        						.sendToTarget();
        			}
    			}
    			break;

    		// Senders obtain getHandler() and post code 102 with a Packet; when not connected
    		// every callback gets onResult(false, null) and the packet is dropped. The boolean
    		// from writeRemoteDevice is not reported back.
    		case 102: // packet to send
    			if (mIsConnected == false) {
    				LogUtil.log(0, DEBUG, TAG, "Remote device not connected!");

    				notifyCallbacks(false, null);

    				return;
    			}

    			writeRemoteDevice((Packet) msg.obj);
    			break;

    		case 103: // packet received
    			Packet packet = (Packet) msg.obj;
    			// Null packets and packets whose success flag is false are discarded before type
    			// dispatch.
    			if (packet == null || packet.isSuccess() == false) {
    				LogUtil.log(3, DEBUG, TAG, "Invalid packet!");

    				return;
    			}

    			// Responses go to the callback dispatcher and data to the handler dispatcher; any
    			// other packet type is only logged.
    			if (packet.isResponse()) {
    				if (mModuleCallbackDispatcher != null) {
    					mModuleCallbackDispatcher.handleCmdResponse(packet);
    				}
    			} else if (packet.isData()) {
    				if (mModuleHandlerDispatcher != null) {
						mModuleHandlerDispatcher.handleRemoteData(packet);
    				}
    			} else {
    				LogUtil.log(3, DEBUG, TAG, "Unsupported packet type!");
    			}
    			break;

    		// Heartbeat ticks while disconnected are ignored without logging or callback.
    		case 104: // heartbeat
    			if (mIsConnected == true) {
    				Packet heartbeatPacket = Packet.ofHeartbeat();
    				
    				writeRemoteDevice(heartbeatPacket);
    			}
    			break;
    			
    		// Unlike code 101, a lost connection skips the callbacks and the call-count check, so
    		// modules 0 and 1 are told even during shutdown.
    		case 105: // connection lost
    			mIsConnected = false;

    			Handler handler = (Handler) mHandlers.get(0);
    			if (handler != null) {
    				handler.obtainMessage(111, DeviceEvent.DISCONNECTED)
    						.sendToTarget();
    			}

    			handler = (Handler) mHandlers.get(1);
    			if (handler != null) {
    				handler.obtainMessage(121, DeviceEvent.DISCONNECTED)
    						.sendToTarget();
    			}
    			break;

    		default:
    			break;
    		}
    	}

	}

    /**
     * Runs on the caller's thread and does not start the HandlerThread. A missing Bluetooth
     * service or adapter is only logged; construction still succeeds and BLE connect later returns
     * false.
     */
    public RemoteController(Context context, RemoteDevice remoteDevice, int module) {
    	super("RemoteController");

    	mContext = context;

    	mRemoteDevice = remoteDevice;
    	mModule = module;

    	if (mBluetoothManager == null) {
    		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    		if (mBluetoothManager != null) {
        		mBluetoothAdapter = mBluetoothManager.getAdapter();
        		if (mBluetoothAdapter == null) {
        			LogUtil.log(0, DEBUG, TAG, "Unable to obtain a BluetoothAdapter.");
        		}
    		} else {
    			LogUtil.log(0, DEBUG, TAG, "Unable to initialize BluetoothManager.");
    		}
    	}
    }

    /**
     * Has no effect while any startController call is unmatched, so a running controller stays
     * reachable through getInstance.
     */
    public void clearInstance() {
    	if (mCallCount == 0) {
    		mInstance = null;
    	}
    }

    /**
     * The first call starts the thread; getLooper blocks until that thread has prepared its
     * looper, and the handler must exist before connecting because every client is given it. Later
     * calls only increment the count and return true without reconnecting. Thread.start may run
     * once per object, so after a failed start or full stop this instance cannot be started again.
     */
    public boolean startController() {
    	LogUtil.log(3, DEBUG, TAG, "startController()");

    	if (mCallCount > 0) {
    		LogUtil.log(3, DEBUG, TAG, "Already running! Increase counter.");
    		mCallCount++;
    		return true;
    	}

    	start();

    	mMessageHandler = new MessageHandler(getLooper());

        if (!connectRemoteDevice()) {
        	LogUtil.log(1, DEBUG, TAG, "Failed to connect remote device!");

        	// On connect failure the looper is quit and the count stays at zero.
        	quitSafely();

        	return false;
        }

    	mCallCount++;

    	return true;
    }

    /**
     * Example: two starts then one stop leave the count at 1 and return early; the second stop
     * brings it to 0, disconnects the transport and quits the looper. quitSafely lets messages
     * already due run before the thread ends.
     */
    public void stopController() {
    	LogUtil.log(3, DEBUG, TAG, "stopController()");

    	mCallCount--;

    	if (mCallCount > 0) {
    		LogUtil.log(3, DEBUG, TAG, "Counter not zero! Return.");

    		return;
    	}

        // The transport disconnect runs on the caller's thread and joins the client thread, so
        // this call blocks until the client exits.
        if (!disconnectRemoteDevice()) {
        	LogUtil.log(1, DEBUG, TAG, "Failed to disconnect remote device!");
        }

    	quitSafely();
    }

    public boolean isRunning() {
    	if (mCallCount > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public boolean isConnected() {
    	return mIsConnected;
    }

    /**
     * Null until startController has run.
     */
    public Handler getHandler() {
    	return mMessageHandler;
    }

    /**
     * Invalid module IDs are logged and ignored. A null callback or handler removes that module's
     * map entry, and the dispatchers receive the null as well. The first valid call creates both
     * dispatchers for that module; later calls update them per module.
     */
    public void setCallbackHandler(int module, Callback callback, Handler handler) {
    	LogUtil.log(0, DEBUG, TAG, "setCallbackHandler() moduleId=" + module + ", callback=" + callback + ", handler=" + handler);

    	if (ModuleId.isValid(module)) {
    		if (callback != null) {
    			mCallbacks.put(Integer.valueOf(module), callback);
    		} else {
    			mCallbacks.remove(Integer.valueOf(module));
    		}
        	if (mModuleCallbackDispatcher == null) {
        		mModuleCallbackDispatcher = new RemoteResponseHandler(module, callback);
        	} else {
        		mModuleCallbackDispatcher.setCallback(module, callback);
        	}

        	if (mModuleHandlerDispatcher == null) {
        		mModuleHandlerDispatcher = new RemoteDataHandler(module, handler);
        	} else {
        		mModuleHandlerDispatcher.setHandler(module, handler);
        	}

			if (handler != null) {
				mHandlers.put(Integer.valueOf(module), handler);
			} else {
				mHandlers.remove(Integer.valueOf(module));
			}
    	} else {
    		LogUtil.log(0, DEBUG, TAG, "Invalid module ID!");
    	}
    }

    public RemoteDevice getRemoteDevice() {
    	return mRemoteDevice;
    }

    /**
     * Synchronized with connect and disconnect so a write never overlaps changes to the client
     * fields. The device type selects the transport; a failed transport write returns false,
     * otherwise the result is mIsAvailable. An unknown type is logged and also ends at
     * mIsAvailable.
     */
    private synchronized boolean writeRemoteDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeRemoteDevice()");

    	switch (mRemoteDevice.getType()) {
    	case 0:
    		if (!writeSerialDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to Serial remote device!");
    			return false;
    		}
    		break;

    	case 1:
    		if (!writeUsbDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to USB remote device!");
    			return false;
    		}
    		break;

    	case 2:
    		if (!writeBleDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to BLE remote device!");
    			return false;
    		}
    		break;

    	case 3:
    		if (!writeBtSppDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to BT SPP remote device!");
    			return false;
    		}
    		break;

    	case 4:
    		if (!writeWifiDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to WiFi remote device!");
    			return false;
    		}
    		break;

    	case 5:
    		if (!writeWifiP2pDevice(packet)) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to write a packet to WiFi remote device!");
    			return false;
    		}
    		break;

    	default:
			LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
			break;
    	}

    	return mIsAvailable;
    }

    /**
     * An unknown device type returns false, which makes startController quit the thread.
     */
    private synchronized boolean connectRemoteDevice() {
    	LogUtil.log(3, DEBUG, TAG, "connectRemoteDevice()");

    	switch (mRemoteDevice.getType()) {
    	case 0:
    		if (!connectSerialDevice(mRemoteDevice.getSerialSpeed())) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect Serial remote device!");
    			return false;
    		}
    		break;

    	case 1:
    		if (!connectUsbDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect USB remote device!");
    			return false;
    		}
    		break;

    	case 2:
    		if (!connectBleDevice(mRemoteDevice.getAddress())) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect BLE remote device!");
    			return false;
    		}
    		break;

    	case 3:
    		if (!connectBtSppDevice(mRemoteDevice.getBtDevice())) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect BT SPP remote device!");
    			return false;
    		}
    		break;

    	case 4:
    		if (!connectWifiDevice(mRemoteDevice.getWifiDevice())) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect WiFi remote device!");
    			return false;
    		}
    		break;

    	case 5:
    		if (!connectWifiP2pDevice(mRemoteDevice.getWifiP2pDevice())) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to connect WiFi P2P remote device!");
    			return false;
    		}
    		break;

    	default:
			LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
			return false;
    	}

    	return true;
    }

    /**
     * An unknown device type is logged but still returns true.
     */
    private synchronized boolean disconnectRemoteDevice() {
    	LogUtil.log(3, DEBUG, TAG, "disconnectRemoteDevice()");

    	switch (mRemoteDevice.getType()) {
    	case 0:
    		if (!disconnectSerialDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect Serial remote device!");
    			return false;
    		}
    		break;

    	case 1:
    		if (!disconnectUsbDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect BLE remote device!");
    			return false;
    		}
    		break;

    	case 2:
    		if (!disconnectBleDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect BLE remote device!");
    			return false;
    		}
    		break;

    	case 3:
    		if (!disconnectBtSppDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi remote device!");
    			return false;
    		}
    		break;

    	case 4:
    		if (!disconnectWifiDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi remote device!");
    			return false;
    		}
    		break;

    	case 5:
    		if (!disconnectWifiP2pDevice()) {
    			LogUtil.log(0, DEBUG, TAG, "Failed to disconnect WiFi P2P remote device!");
    			return false;
    		}
    		break;

    	default:
			LogUtil.log(0, DEBUG, TAG, "Unsupported remote device type!");
			break;
    	}

    	return true;
    }

    /**
     * Runs on the controller thread; every module gets the same result and argument, in HashMap
     * iteration order, which is unspecified.
     */
    private void notifyCallbacks(boolean result, Object arg) {
    	Callback callback;
		for (Map.Entry<Integer, Callback> entry : mCallbacks.entrySet()) {
			callback = entry.getValue();
			if (callback != null) {
				callback.onResult(result, arg);
			} else {
				LogUtil.log(0, DEBUG, TAG, "Null event sync callback!");
			}
		}
    }

	/**
	 * Writes the whole packet and flushes. PipedOutputStream.write blocks while the pipe buffer is
	 * full until the client reads, and throws IOException once the reading thread has died,
	 * turning the write into false.
	 */
	private boolean writeSerialDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeSerialDevice() packet=" + packet.toString());

		if (mSerialClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");

			return false;
		}

		if (mSerialWriter == null) {
			LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

			return false;
		}

		try {
			mSerialWriter.write(packet.toBytes());
			mSerialWriter.flush();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
			return false;
		}

		return true;
	}

	/**
	 * The pipe is connected before the client is built so the client can read from its first loop;
	 * fields are assigned only after start succeeds.
	 */
	private boolean connectSerialDevice(int baudrate) {
    	LogUtil.log(3, DEBUG, TAG, "connectSerialDevice() address=" + baudrate);

		PipedInputStream reader;
		PipedOutputStream writer = new PipedOutputStream();

		try {
			reader = new PipedInputStream(writer);
			SerialRemoteClient client = new SerialRemoteClient(mContext, reader,
					mMessageHandler, baudrate);
			client.start();
			mSerialClient = client;
			mSerialWriter = writer;
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Closing the writer first lets the client's pipe read see end of stream once the buffer
	 * drains. The interrupt and requestStop are skipped if the thread is already interrupted; join
	 * then waits for it to finish. Nulling the fields makes later writes fail with the null-client
	 * check.
	 */
	private boolean disconnectSerialDevice() {
		LogUtil.log(3, DEBUG, TAG, "disconnectSerialDevice()");

		if (mSerialClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");
			return false;
		}

		try {
			mSerialWriter.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
		}
		mSerialWriter = null;

		if (mSerialClient.isAlive()) {
			if (!mSerialClient.isInterrupted()) {
				mSerialClient.interrupt();

				SerialRemoteClient client = (SerialRemoteClient) mSerialClient;
				client.requestStop();
			}

			try {
				mSerialClient.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mSerialClient = null;

		return true;
	}

	/**
	 * Same pipe write as the serial path, against the USB client.
	 */
	private boolean writeUsbDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeUsbDevice() packet=" + packet.toString());

		if (mUsbClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");

			return false;
		}

		if (mUsbWriter == null) {
			LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

			return false;
		}

		try {
			mUsbWriter.write(packet.toBytes());
			mUsbWriter.flush();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
			return false;
		}

		return true;
	}

	/**
	 * Same setup as the serial connect, but the USB client receives the module ID instead of a
	 * baud rate.
	 */
	private boolean connectUsbDevice() {
    	LogUtil.log(3, DEBUG, TAG, "connectSerialDevice()");

		PipedInputStream reader;
		PipedOutputStream writer = new PipedOutputStream();

		try {
			reader = new PipedInputStream(writer);
			UsbRemoteClient client = new UsbRemoteClient(mContext, reader,
					mMessageHandler, mModule);
			client.start();
			mUsbClient = client;
			mUsbWriter = writer;
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Same ordering as the serial disconnect: close the pipe, interrupt and request stop, join,
	 * then clear the fields.
	 */
	private boolean disconnectUsbDevice() {
		LogUtil.log(3, DEBUG, TAG, "disconnectUsbDevice()");

		if (mUsbClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");
			return false;
		}

		try {
			mUsbWriter.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
		}
		mUsbWriter = null;

		if (mUsbClient.isAlive()) {
			if (!mUsbClient.isInterrupted()) {
				mUsbClient.interrupt();

				UsbRemoteClient client = (UsbRemoteClient) mUsbClient;
				client.requestStop();
			}

			try {
				mUsbClient.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mUsbClient = null;

		return true;
	}

    /**
     * Same pipe write as the serial path, against the Bluetooth SPP client.
     */
    private boolean writeBtSppDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeBtSppDevice() packet=" + packet.toString());

    	if (mBtSppClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");

    		return false;
    	}

    	if (mBtSppWriter == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

    		return false;
    	}

    	try {
    		mBtSppWriter.write(packet.toBytes());
    		mBtSppWriter.flush();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
    		return false;
    	}

    	return true;
    }

    /**
     * The client receives the BluetoothDevice from the remote device record; the log line reads
     * its name and address before anything else.
     */
    public boolean connectBtSppDevice(BluetoothDevice btDevice) {
    	LogUtil.log(3, DEBUG, TAG, "connectBtSppDevice() name=" + btDevice.getName() + ", address=" + btDevice.getAddress());

    	PipedInputStream reader;
    	PipedOutputStream writer = new PipedOutputStream();

    	try {
    		reader = new PipedInputStream(writer);
    		BtSppRemoteClient client = new BtSppRemoteClient(btDevice, reader, mMessageHandler, mModule);
    		client.start();
    		mBtSppClient = client;
    		mBtSppWriter = writer;
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
    		e.printStackTrace();
    	}

    	return true;
    }

    /**
     * Same close, interrupt, requestStop and join order as the serial disconnect.
     */
    public boolean disconnectBtSppDevice() {
    	LogUtil.log(3, DEBUG, TAG, "disconnectBtSppDevice()");

    	if (mBtSppClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");
    		return false;
    	}

    	try {
    		mBtSppWriter.close();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
    	}
    	mBtSppWriter = null;

    	if (mBtSppClient.isAlive()) {
    		if (!mBtSppClient.isInterrupted()) {
    			mBtSppClient.interrupt();

    			BtSppRemoteClient client = (BtSppRemoteClient) mBtSppClient;
    			client.requestStop();
    		}

    		try {
    			mBtSppClient.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    	mBtSppClient = null;

    	return true;
    }

    /**
     * Same pipe write as the serial path, against the Wi-Fi socket client.
     */
    private boolean writeWifiDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeWifiDevice() packet=" + packet.toString());

    	if (mWifiClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");

    		return false;
    	}

    	if (mWifiWriter == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

    		return false;
    	}

    	try {
    		mWifiWriter.write(packet.toBytes());
    		mWifiWriter.flush();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
    		return false;
    	}

    	return true;
    }

    /**
     * A null Wi-Fi record returns false before any pipe or thread is created; otherwise the client
     * is built from its address and port.
     */
    public boolean connectWifiDevice(RemoteDevice.WifiDevice wifiDevice) {
    	if (wifiDevice == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null device!");
    		return false;
    	}

    	LogUtil.log(3, DEBUG, TAG, "connectWifiDevice() address=" + wifiDevice.mAddress + ", port=" + wifiDevice.mPort);

    	PipedInputStream reader;
    	PipedOutputStream writer = new PipedOutputStream();

    	try {
    		reader = new PipedInputStream(writer);
    		RemoteClient client = new RemoteClient(wifiDevice.mAddress, wifiDevice.mPort,
    				reader, mMessageHandler, mModule);
    		client.start();
    		mWifiClient = client;
    		mWifiWriter = writer;
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
    		e.printStackTrace();
    	}

    	return true;
    }

    /**
     * Same close, interrupt, requestStop and join order as the serial disconnect.
     */
    public boolean disconnectWifiDevice() {
    	LogUtil.log(3, DEBUG, TAG, "disconnectWifiDevice()");

    	if (mWifiClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");
    		return false;
    	}

    	try {
    		mWifiWriter.close();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
    	}
    	mWifiWriter = null;

    	if (mWifiClient.isAlive()) {
    		if (!mWifiClient.isInterrupted()) {
    			mWifiClient.interrupt();

    			RemoteClient client = (RemoteClient) mWifiClient;
    			client.requestStop();
    		}

    		try {
    			mWifiClient.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    	mWifiClient = null;

    	return true;
    }

    /**
     * Same pipe write as the serial path, against the Wi-Fi P2P client.
     */
    private boolean writeWifiP2pDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeWifiP2pDevice() packet=" + packet.toString());

    	if (mWifiP2pClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");

    		return false;
    	}

    	if (mWifiP2pWriter == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

    		return false;
    	}

    	try {
    		mWifiP2pWriter.write(packet.toBytes());
    		mWifiP2pWriter.flush();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
    		return false;
    	}

    	return true;
    }

    /**
     * The P2P client also receives the Context, alongside the peer device, pipe, handler and
     * module ID.
     */
    public boolean connectWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
    	LogUtil.log(3, DEBUG, TAG, "connectWifiP2pDevice() name=" + wifiP2pDevice.deviceName + ", address=" + wifiP2pDevice.deviceAddress);

    	PipedInputStream reader;
    	PipedOutputStream writer = new PipedOutputStream();

    	try {
    		reader = new PipedInputStream(writer);
    		P2pRemoteClient client = new P2pRemoteClient(mContext, wifiP2pDevice, reader, mMessageHandler, mModule);
    		client.start();
    		mWifiP2pClient = client;
    		mWifiP2pWriter = writer;
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to create writer stream to client!");
    		e.printStackTrace();
    	}

    	return true;
    }

    /**
     * The P2P client is stopped with cancel rather than requestStop; the close, interrupt and join
     * order is unchanged.
     */
    public boolean disconnectWifiP2pDevice() {
    	LogUtil.log(3, DEBUG, TAG, "disconnectWifiP2pDevice()");

    	if (mWifiP2pClient == null) {
    		LogUtil.log(0, DEBUG, TAG, "Null client!");
    		return false;
    	}

    	try {
    		mWifiP2pWriter.close();
    	} catch (IOException e) {
    		LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
    	}
    	mWifiP2pWriter = null;

    	if (mWifiP2pClient.isAlive()) {
    		if (!mWifiP2pClient.isInterrupted()) {
    			mWifiP2pClient.interrupt();

    			P2pRemoteClient client = (P2pRemoteClient) mWifiP2pClient;
    			client.cancel();
    		}

    		try {
    			mWifiP2pClient.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    	mWifiP2pClient = null;

    	return true;
    }

	/**
	 * Same pipe write as the serial path, against the BLE client.
	 */
	private boolean writeBleDevice(Packet packet) {
    	LogUtil.log(3, DEBUG, TAG, "writeBleDevice() packet=" + packet.toString());

		if (mBleClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");

			return false;
		}

		if (mBleWriter == null) {
			LogUtil.log(0, DEBUG, TAG, "Null stream writer!");

			return false;
		}

		try {
			mBleWriter.write(packet.toBytes());
			mBleWriter.flush();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to write stream to client!");
			return false;
		}

		return true;
	}

	/**
	 * The adapter and address checks come before the pipe is created, so those failures leave no
	 * client thread running.
	 */
	private boolean connectBleDevice(String address) {
    	LogUtil.log(3, DEBUG, TAG, "connectBleDevice() address=" + address);

        if (mBluetoothAdapter == null) {
        	LogUtil.log(1, DEBUG, TAG, "BluetoothAdapter not initialized!");
            return false;
        }

        if (address == null) {
        	LogUtil.log(1, DEBUG, TAG, "Invalid device address!");
        	return false;
        }

		PipedInputStream reader;
		PipedOutputStream writer = new PipedOutputStream();

		try {
			reader = new PipedInputStream(writer);
			BleRemoteClient client = new BleRemoteClient(mContext, mBluetoothAdapter,
					address, reader, mMessageHandler, mModule);
			client.start();
			mBleClient = client;
			mBleWriter = writer;
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to create stream writer for client!");
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * The BLE client is stopped with cancel rather than requestStop; the close, interrupt and join
	 * order is unchanged.
	 */
	private boolean disconnectBleDevice() {
		LogUtil.log(3, DEBUG, TAG, "disconnectBleDevice()");

		if (mBleClient == null) {
			LogUtil.log(0, DEBUG, TAG, "Null client!");
			return false;
		}

		try {
			mBleWriter.close();
		} catch (IOException e) {
			LogUtil.log(0, DEBUG, TAG, "Failed to close stream writer!");
		}
		mBleWriter = null;

		if (mBleClient.isAlive()) {
			if (!mBleClient.isInterrupted()) {
				mBleClient.interrupt();

				BleRemoteClient client = (BleRemoteClient) mBleClient;
				client.cancel();
			}

			try {
				mBleClient.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mBleClient = null;

		return true;
	}

}
