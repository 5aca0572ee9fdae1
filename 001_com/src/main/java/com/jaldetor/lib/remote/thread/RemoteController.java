/*
 * Keeps one controller per remote device in a static map and runs each controller as its own
 * Android looper thread, which handles connection events, incoming packets and outgoing packets.
 * Starting the controller chooses a transport by the device's type and starts a client thread for
 * it, fed through a byte pipe, and it counts nested start and stop calls so that only the last
 * stop disconnects and quits the looper. The command methods run on the caller's thread: each one
 * clears the shared result fields, writes a command packet into the same pipe and blocks in
 * notifyUpdate until onResult fills those fields or the timeout passes. Incoming result packets go
 * to the module sender and data packets go to the data handler, while connect and disconnect
 * events go to registered callbacks and to the handlers registered for modules 0 and 1.
 */
package com.jaldetor.lib.remote.thread;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.remote.handler.ModuleSender;
import com.jaldetor.lib.remote.handler.RemoteDataHandler;
import com.jaldetor.lib.remote.type.Module;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * As a HandlerThread the controller owns a looper on which ControllerHandler runs. As a
 * RemoteCallback it can be handed to the packet sender for module 7, and its onResult fills the
 * fields that the blocked command methods read.
 */
public class RemoteController extends HandlerThread implements RemoteCallback {
    private static final String logTag = "RemoteController";
    /**
     * Compile-time constant: when false, every log call guarded by it is skipped, while the
     * unguarded error logs still run.
     */
    private static final boolean debugEnabled = true;

    /**
     * Monitor for syncResult, syncResultData and resultReady, and the object that notifyUpdate and
     * onEvent wait on and that onResult notifies.
     */
    private final Object syncLock = new Object();
    /**
     * Guards the callbacks map, and is held for the whole time notifyCallbacks walks it.
     */
    private final Object callbackLock = new Object();
    /**
     * Guards the handlers map, both while modules register and while disconnect events are
     * forwarded to modules 0 and 1.
     */
    private final Object handlerLock = new Object();

    private boolean syncResult = false;
    private Object syncResultData = null;
    /**
     * Set by onResult and cleared by clearResult2 and notifyUpdate. It records that a result
     * arrived before the waiting thread reached wait, so notifyUpdate does not block for a notify
     * that has already happened.
     */
    private boolean resultReady = false;

    /**
     * One controller per RemoteDevice, looked up through that type's equals and hashCode. The map
     * is static, so an entry stays after its users are done until releaseIfUnused removes it.
     */
    private static final HashMap<RemoteDevice, RemoteController> controllers = new HashMap<>();

    /**
     * Null until the first successful call into startController2, so getHandler returns null
     * before then.
     */
    private ControllerHandler controllerHandler;
    private final Context context;
    /**
     * Number of startController2 calls not yet matched by stopController2. The connection is
     * opened only on the step from 0 to 1 and closed only when the count falls back to 0.
     */
    private int openCount = 0;
    /**
     * Written only on the looper thread by messages 100, 101 and 105, and read by the command
     * methods on other threads.
     */
    private boolean connected = false;

    private final RemoteDevice remoteDevice;

    /**
     * Module id to callback. Every entry gets the connect and disconnect notifications through
     * notifyCallbacks.
     */
    private final HashMap<Integer, RemoteCallback> callbacks = new HashMap<>();
    /**
     * Module id to handler. Only the entries for modules 0 and 1 are read here, to forward
     * disconnect events.
     */
    private final HashMap<Integer, Handler> handlers = new HashMap<>();

    private BluetoothManager bluetoothManager;
    /**
     * Stays null when the Bluetooth service or adapter is unavailable, and connectBleDevice2 then
     * refuses to connect.
     */
    private BluetoothAdapter bluetoothAdapter;

    private Thread serialThread;
    /**
     * For every transport, the client thread owns the read end of a pipe and the controller keeps
     * this write end. connectRemoteDevice2 fills the pair that matches the device type.
     */
    private PipedOutputStream serialWriter;

    private Thread usbThread;
    private PipedOutputStream usbWriter;

    private Thread bleThread;
    private PipedOutputStream bleWriter;

    private Thread btSppThread;
    private PipedOutputStream btSppWriter;

    private Thread wifiThread;
    private PipedOutputStream wifiWriter;

    private Thread wifiP2pThread;
    private PipedOutputStream wifiP2pWriter;

    private Thread e2sThread;
    private PipedOutputStream e2sWriter;

    /**
     * Created in startController2 for module 7 with this controller as callback, or earlier by
     * setCallbackHandler2. Incoming result packets go to it, and its send count gates the boot
     * sound commands.
     */
    private ModuleSender packetSender;
    /**
     * Created by the first setCallbackHandler2 call. Until then, incoming data packets are dropped
     * in handleMessage.
     */
    private RemoteDataHandler packetDispatcher;

    /**
     * Upper bound in milliseconds for notifyUpdate and the value handed to every client thread. A
     * value of 0 makes notifyUpdate wait with no limit, since Object.wait(0) waits until notified.
     */
    private final int timeoutMs;

    /**
     * Built on this thread's looper, so messages from the client threads are handled one at a
     * time, in posting order, on that single thread.
     */
    public class ControllerHandler extends Handler {
        private ControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (debugEnabled) LogUtil.log(3, true, logTag, "handleMessage() msg=" + msg.what);

            // Values not listed below are ignored.
            switch (msg.what) {
            case 100:  // remote device connected
                connected = true;
                notifyCallbacks(true, null);
                break;

            case 101:  // remote device disconnected
                connected = false;
                // Callbacks receive the same (true, null) pair as for message 100, so they have to
                // read isConnected to tell a connect from a disconnect.
                notifyCallbacks(true, null);

                // stopController2 lowers openCount before it disconnects, so a disconnect caused
                // by the last stop is not forwarded to the module handlers.
                if (openCount > 0) {
                    synchronized (handlerLock) {
                        // The handler of module 0 gets what 111 with DeviceEvent.DISCONNECTED as
                        // obj, and the handler of module 1 gets what 121 with the same object. A
                        // missing handler is skipped.
                        Handler handler = handlers.get(0);
                        if (handler != null) {
                            handler.obtainMessage(111, DeviceEvent.DISCONNECTED).sendToTarget();
                        }

                        handler = handlers.get(1);
                        if (handler != null) {
                            handler.obtainMessage(121, DeviceEvent.DISCONNECTED).sendToTarget();
                        }
                    }
                }
                break;

            case 103:  // packet received from the remote device
                RemotePacket packet = (RemotePacket) msg.obj;
                // Null packets and packets whose hasNoError is false are dropped after a debug log
                // and reach neither the sender nor the dispatcher.
                if (packet == null || !packet.hasNoError()) {
                    if (debugEnabled) LogUtil.log(3, true, logTag, "Invalid packet!");
                    break;
                }

                // Result packets go to the packet sender only if it exists. Without one the result
                // is dropped.
                if (packet.isResult()) {
                    if (packetSender != null) {
                        packetSender.handleResult(packet);
                    }
                }
                else if (packet.isData()) {
                    if (packetDispatcher != null) {
                        // The dispatcher receives the current send count with each data packet, or
                        // 0 when no sender exists yet.
                        packetDispatcher.handleRemoteData(packet, (packetSender != null) ? packetSender.getSendCount() : 0);
                    }
                }
                else {
                    if (debugEnabled) LogUtil.log(3, true, logTag, "Unsupported packet type!");
                }

                break;

            case 102:  // packet to send to the remote device
                // While disconnected, the packet is discarded and callbacks are told (false,
                // null). Here return has the same effect as break.
                if (!connected) {
                    LogUtil.log(0, true, logTag, "Remote device not connected!");
                    notifyCallbacks(false, null);
                    return;
                }

                RemotePacket requestPacket = (RemotePacket) msg.obj;
                // The write runs on the looper thread. Its result is not checked, so a failed
                // write shows up only in the log.
                writeRemoteDevice2(requestPacket);
                break;

            case 104:  // heartbeat
                // A heartbeat is written only while connected, and no reply is waited for.
                if (connected) {
                    writeRemoteDevice2(RemotePacket.makeHeartbeatPacket());
                }
                break;

            case 105:  // remote server disconnected
                // Unlike message 101, no callbacks are notified here, and the event is forwarded
                // to modules 0 and 1 whatever openCount is.
                connected = false;
                synchronized (handlerLock) {
                    Handler handler = handlers.get(0);
                    if (handler != null) {
                        handler.obtainMessage(111, DeviceEvent.DISCONNECTED).sendToTarget();
                    }

                    handler = handlers.get(1);
                    if (handler != null) {
                        handler.obtainMessage(121, DeviceEvent.DISCONNECTED).sendToTarget();
                    }
                }
                break;
            }
        }
    };

    /**
     * Only stores its arguments and looks up Bluetooth. The thread is not started and nothing
     * connects until startController2. super(logTag) gives the thread its name.
     */
    public RemoteController(Context context, RemoteDevice device, int timeoutMs) {
        super(logTag);

        this.context = context;
        this.remoteDevice = device;
        this.timeoutMs = timeoutMs;

        // A missing Bluetooth manager or adapter is only logged, which leaves bluetoothAdapter
        // null. Only the BLE path checks it, so the other transports are unaffected.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.log(0, true, logTag, "Unable to initialize BluetoothManager.");
            }
            else {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    LogUtil.log(0, true, logTag, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }
    }

    /**
     * An existing controller is returned unchanged, and the context and timeoutMs passed in are
     * then ignored. For example, a second call with timeoutMs 5000 for a device already created
     * with 3000 still yields the controller that waits 3000 ms.
     */
    public static RemoteController getOrCreate(Context context, RemoteDevice device, int timeoutMs) {
        if (controllers.containsKey(device)) {
            return controllers.get(device);
        } else {
            RemoteController remoteController = new RemoteController(context, device, timeoutMs);
            controllers.put(device, remoteController);
            return remoteController;
        }
    }

    /**
     * Returns one of the stored controllers. HashMap values have no defined order, so with several
     * devices registered it is not specified which one comes back.
     */
    public static RemoteController getRemoteControllerIfAvailable() {
        if (!controllers.isEmpty()) {
            return controllers.values().toArray(new RemoteController[0])[0];
        }
        return null;
    }

    /*
     * Get controller from the map.
     *
     * @param device RemoteDevice object to find.
     * @return controller object associated with the device.
     */
    public static RemoteController findController(RemoteDevice device) {
        // Returns null when no controller was created for the device or it was removed by
        // releaseIfUnused.
        return controllers.get(device);
    }

    /**
     * Removes the map entry only when no start is outstanding. Holders of the instance can still
     * call it, but getOrCreate will build a new controller for the same device.
     */
    public void releaseIfUnused() {
        if (openCount == 0) {
            controllers.remove(remoteDevice);
        }
    }

    /**
     * The first call starts the looper thread, connects the transport and sets up the sender.
     * Later calls only raise openCount, and each of them needs a matching stopController2.
     */
    public boolean startController2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "startController()");

        if (openCount > 0) {
            if (debugEnabled) LogUtil.log(3, true, logTag, "Controller is already running! Increase counter.");
            openCount++;
        }
        else {
            // A Thread can be started only once, so a controller whose count has gone back to 0
            // cannot run this branch again. Calling start twice throws
            // IllegalThreadStateException, and a fresh controller is needed after releaseIfUnused.
            start();

            // HandlerThread.getLooper blocks until the new thread has prepared its looper. The
            // handler has to exist before connecting, because every client thread is given it to
            // post events.
            controllerHandler = new ControllerHandler(getLooper());
            if (!connectRemoteDevice2()) {
                LogUtil.log(1, true, logTag, "Failed to connect remote device!");

                // On failure the looper is shut down and openCount stays 0, so isRunning reports
                // false.
                quitSafely();
                return false;
            }

            // Module 7 is registered with this controller as callback. When setCallbackHandler2
            // ran first, the existing sender is updated rather than replaced.
            if (packetSender == null) {
                packetSender = new ModuleSender(7, this);
            }
            else {
                packetSender.setCallback(7, this);
            }

            // The count is raised only after a successful connect, so a failed start needs no
            // matching stop.
            openCount++;
        }
        return true;
    }

    public void stopController2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "stopController()");

        // The count drops before the test, so with two outstanding starts the first stop only goes
        // from 2 to 1 and returns.
        openCount--;
        if (openCount > 0) {
            if (debugEnabled) LogUtil.log(3, true, logTag, "Counter not zero! Return.");
            return;
        }

        // A failed disconnect is only logged, and the looper is quit in either case.
        if (!disconnectRemoteDevice2()) {
            LogUtil.log(1, true, logTag, "Failed to disconnect remote device!");
        }
        // quitSafely lets the looper finish messages that are already due, drops delayed ones and
        // refuses new ones, so client events posted after this point are lost.
        quitSafely();
    }

    /*
     * Get the use count of this controller.
     *
     * @return the counter value.
     */
    public int getOpenCount() {
        return openCount;
    }

    /**
     * True between the first successful start and the last stop. It says nothing about the
     * transport link, which isConnected reports.
     */
    public boolean isRunning() {
        return openCount > 0;
    }

    /*
     * Get the current connection state of the controller and remote device.
     *
     * @return connected or disconnected
     */
    public boolean isConnected() {
        return connected;
    }

    /*
     * Get the handler object associated with this remote controller.
     *
     * @return controller handler.
     */
    public Handler getHandler() {
        return controllerHandler;
    }

    /*
     * Set callback handler.
     *
     * @param callback callback to set
     */
    public void setCallbackHandler2(int moduleId, RemoteCallback callback, Handler handler) {
        if (debugEnabled) {
            LogUtil.log(0, true, logTag, "setCallbackHandler() moduleId=" + moduleId + ", callback=" + callback
                    + ", handler=" + handler);
        }

        if (Module.isValid(moduleId)) {
            synchronized (callbackLock) {
                if (callback != null) {
                    callbacks.put(moduleId, callback);
                }
                else {
                    callbacks.remove(moduleId);
                }
            }

            // If startController2 already made the sender for module 7, this module is added
            // through setCallback rather than by building a new sender.
            if (packetSender == null) {
                packetSender = new ModuleSender(moduleId, callback);
            }
            else {
                packetSender.setCallback(moduleId, callback);
            }

            if (packetDispatcher == null) {
                packetDispatcher = new RemoteDataHandler(moduleId, handler);
            }
            else {
                packetDispatcher.registerHandler(moduleId, handler);
            }

            // Only the entries for modules 0 and 1 are used by this class, for forwarding
            // disconnect events.
            synchronized (handlerLock) {
                if (handler != null) {
                    handlers.put(moduleId, handler);
                } else {
                    handlers.remove(moduleId);
                }
            }
        }
        else {
            LogUtil.log(0, true, logTag, "Invalid module ID!");
        }
    }

    /*
     * Get remote device information.
     *
     * @return remote device information.
     */
    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     * Returns 0 before any sender exists, which keeps the boot sound commands from sending
     * anything.
     */
    public int getSendCount() {
        return (packetSender != null) ? packetSender.getSendCount() : 0;
    }

    /**
     * The serial client gets the USB device and serial speed from the RemoteDevice, and reads the
     * packets to send from the pipe.
     */
    private boolean connectSerialDevice2(RemoteDevice.UsbDevice usbDevice, int serialSpeed) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectSerialDevice() address=" + serialSpeed);

        PipedOutputStream writer = new PipedOutputStream();
        try {
            // Building the input stream on the writer connects the two ends. Bytes written to
            // serialWriter become readable by the client thread.
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new SerialRemoteClient(context, reader, controllerHandler, usbDevice, serialSpeed, timeoutMs);
            // The thread is started before it is stored. Nothing can write to the pipe before
            // serialWriter is set, because the write checks for null.
            newClient.start();

            serialThread = newClient;
            serialWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Teardown closes the pipe, stops the thread and then waits for it, so the client has exited
     * before this returns.
     */
    private boolean disconnectSerialDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectSerialDevice()");

        if (serialThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            // Closing the write end lets the client's reader see end of stream once the bytes
            // still in the pipe are drained.
            serialWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        serialWriter = null;

        // The interrupt and requestStop are skipped when the thread is already interrupted. join
        // has no timeout, so the caller blocks until the client thread ends.
        if (serialThread.isAlive()) {
            if (!serialThread.isInterrupted()) {
                serialThread.interrupt();
                ((SerialRemoteClient)serialThread).requestStop();
            }
            try {
                serialThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // With the thread cleared, later serial writes fail with the null-client log until the
        // next connect.
        serialThread = null;

        return true;
    }

    private boolean writeSerialDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeSerialDevice() packet=" + packet.toString());

        if (serialThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (serialWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The whole encoded packet goes in one write. PipedOutputStream.write blocks while the
            // pipe's buffer is full until the client reads, and flush wakes a reader that is
            // waiting.
            serialWriter.write(packet.toBytes());
            serialWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * The USB client gets no device parameters from the RemoteDevice, only the context, pipe
     * reader, handler and timeout.
     */
    private boolean connectUsbDevice() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectSerialDevice()");

        PipedOutputStream writer = new PipedOutputStream();

        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new UsbRemoteClient(context, reader, controllerHandler, timeoutMs);
            newClient.start();

            usbThread = newClient;
            usbWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    private boolean disconnectUsbDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectUsbDevice()");

        if (usbThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            // Same teardown order as serial, and the running client is stopped through
            // UsbRemoteClient.requestStop.
            usbWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        usbWriter = null;

        if (usbThread.isAlive()) {
            if (!usbThread.isInterrupted()) {
                usbThread.interrupt();
                ((UsbRemoteClient)usbThread).requestStop();
            }

            try {
                usbThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        usbThread = null;

        return true;
    }

    private boolean writeUsbDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeUsbDevice() packet=" + packet.toString());

        if (usbThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (usbWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The encoded packet goes into the USB pipe in one write, in the order that
            // writeRemoteDevice2 lets calls through.
            usbWriter.write(packet.toBytes());
            usbWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * BLE is the only transport that checks preconditions before starting: it needs a Bluetooth
     * adapter from the constructor and a non-null address from the RemoteDevice.
     */
    private boolean connectBleDevice2(String address) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectBleDevice() address=" + address);

        if (bluetoothAdapter == null) {
            LogUtil.log(1, true, logTag, "BluetoothAdapter not initialized!");
            return false;
        }

        if (address == null) {
            LogUtil.log(1, true, logTag, "Invalid device address!");
            return false;
        }

        PipedOutputStream writer = new PipedOutputStream();
        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new BleRemoteClient(context, bluetoothAdapter, address, reader, controllerHandler, timeoutMs);
            newClient.start();

            bleThread = newClient;
            bleWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create stream writer for client!");
            e.printStackTrace();
        }

        return true;
    }

    private boolean disconnectBleDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectBleDevice()");

        if (bleThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            bleWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        bleWriter = null;

        if (bleThread.isAlive()) {
            if (!bleThread.isInterrupted()) {
                // The BLE client is stopped through cancel rather than requestStop, after the
                // interrupt.
                bleThread.interrupt();
                ((BleRemoteClient)bleThread).cancel();
            }

            try {
                bleThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        bleThread = null;

        return true;
    }

    private boolean writeBleDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeBleDevice() packet=" + packet.toString());

        if (bleThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (bleWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The whole packet is handed to the BLE client's pipe. How the client splits it on the
            // air is up to that client.
            bleWriter.write(packet.toBytes());
            bleWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * Suppresses the lint permission check for getName and getAddress in the log line. The app
     * still needs the Bluetooth permission at runtime.
     */
    @SuppressLint("MissingPermission")
    public boolean connectBtSppDevice2(BluetoothDevice btDevice) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectBtSppDevice() name=" + btDevice.getName() +
                ", address=" + btDevice.getAddress());

        PipedOutputStream writer = new PipedOutputStream();
        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new BtSppRemoteClient(btDevice, reader, controllerHandler, timeoutMs);
            newClient.start();

            btSppThread = newClient;
            btSppWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Public, unlike the serial, USB and BLE teardown, so it can be called without going through
     * stopController2 and openCount.
     */
    public boolean disconnectBtSppDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectBtSppDevice()");

        if (btSppThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            btSppWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        btSppWriter = null;

        if (btSppThread.isAlive()) {
            // The SPP client is stopped through cancel.
            if (!btSppThread.isInterrupted()) {
                btSppThread.interrupt();
                ((BtSppRemoteClient)btSppThread).cancel();
            }

            try {
                btSppThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        btSppThread = null;

        return true;
    }

    private boolean writeBtSppDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeBtSppDevice() packet=" + packet.toString());

        if (btSppThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (btSppWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The packet bytes reach the SPP client through its pipe. Any socket error is seen
            // only by the client thread.
            btSppWriter.write(packet.toBytes());
            btSppWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * A null WifiDevice is refused here, before anything is created. The client gets the device's
     * address and port fields.
     */
    public boolean connectWifiDevice2(RemoteDevice.WifiDevice wifiDevice) {
        if (wifiDevice == null) {
            LogUtil.log(0, true, logTag, "Null device!");
            return false;
        }

        if (debugEnabled) LogUtil.log(3, true, logTag, "connectWifiDevice() address=" + wifiDevice.mAddress
                + ", port=" + wifiDevice.mPort);

        PipedOutputStream writer = new PipedOutputStream();
        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new WifiRemoteClient(wifiDevice.mAddress, wifiDevice.mPort, reader, controllerHandler, timeoutMs);
            newClient.start();

            wifiThread = newClient;
            wifiWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    public boolean disconnectWifiDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectWifiDevice()");

        if (wifiThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            wifiWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        wifiWriter = null;

        if (wifiThread.isAlive()) {
            // The WiFi client is stopped through cancel, and join waits for it without limit.
            if (!wifiThread.isInterrupted()) {
                wifiThread.interrupt();
                ((WifiRemoteClient)wifiThread).cancel();
            }

            try {
                wifiThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        wifiThread = null;

        return true;
    }

    private boolean writeWifiDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeWifiDevice() packet=" + packet.toString());

        if (wifiThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (wifiWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // Bytes go to the WiFi client's pipe, and a write error only returns false after a log
            // line.
            wifiWriter.write(packet.toBytes());
            wifiWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * The P2P client gets the context and the WifiP2pDevice, whose name and address appear in the
     * debug log.
     */
    public boolean connectWifiP2pDevice2(WifiP2pDevice wifiP2pDevice) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectWifiP2pDevice() name=" + wifiP2pDevice.deviceName +
                ", address=" + wifiP2pDevice.deviceAddress);

        PipedOutputStream writer = new PipedOutputStream();
        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new WifiP2pRemoteClient(context, wifiP2pDevice, reader, controllerHandler, timeoutMs);
            newClient.start();

            wifiP2pThread = newClient;
            wifiP2pWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    public boolean disconnectWifiP2pDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectWifiP2pDevice()");

        if (wifiP2pThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            wifiP2pWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        wifiP2pWriter = null;

        if (wifiP2pThread.isAlive()) {
            if (!wifiP2pThread.isInterrupted()) {
                // The P2P client is stopped through requestStop.
                wifiP2pThread.interrupt();
                ((WifiP2pRemoteClient)wifiP2pThread).requestStop();
            }

            try {
                wifiP2pThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        wifiP2pThread = null;

        return true;
    }

    private boolean writeWifiP2pDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeWifiP2pDevice() packet=" + packet.toString());

        if (wifiP2pThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (wifiP2pWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The encoded packet goes into the P2P client's pipe in a single write.
            wifiP2pWriter.write(packet.toBytes());
            wifiP2pWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * A null E2sDevice is refused. The client gets the device's local IP address and local port.
     */
    public boolean connectE2sDevice2(E2sDevice e2sDevice) {
        if (e2sDevice == null) {
            LogUtil.log(0, true, logTag, "Null device!");
            return false;
        }

        if (debugEnabled) LogUtil.log(3, true, logTag, "connectE2sDevice() address=" + e2sDevice.mLocalIpAddress);


        PipedOutputStream writer = new PipedOutputStream();
        try {
            PipedInputStream reader = new PipedInputStream(writer);

            // Start client thread
            Thread newClient = new E2sRemoteClient(e2sDevice.mLocalIpAddress, e2sDevice.mLocalPort, reader, controllerHandler, timeoutMs);
            newClient.start();

            e2sThread = newClient;
            e2sWriter = writer;
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to create writer stream to client!");
            e.printStackTrace();
        }

        return true;
    }

    public boolean disconnectE2sDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectE2sDevice()");

        if (e2sThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        try {
            e2sWriter.close();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to close stream writer!");
        }
        e2sWriter = null;

        if (e2sThread.isAlive()) {
            if (!e2sThread.isInterrupted()) {
                // The E2S client is stopped through requestStop.
                e2sThread.interrupt();
                ((E2sRemoteClient)e2sThread).requestStop();
            }

            try {
                e2sThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        e2sThread = null;

        return true;
    }

    private boolean writeE2sDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeE2sDevice() packet=" + packet.toString());

        if (e2sThread == null) {
            LogUtil.log(0, true, logTag, "Null client!");
            return false;
        }

        if (e2sWriter == null) {
            LogUtil.log(0, true, logTag, "Null stream writer!");
            return false;
        }

        try {
            // The packet goes into the E2S client's pipe in a single write.
            e2sWriter.write(packet.toBytes());
            e2sWriter.flush();
        } catch (IOException e) {
            LogUtil.log(0, true, logTag, "Failed to write stream to client!");
            return false;
        }

        return true;
    }

    /**
     * Chooses the transport by device type: 0 serial, 1 USB, 2 BLE, 3 BT SPP, 4 WiFi, 5 WiFi P2P,
     * 7 E2S. Type 6 and any other value fail. The method is synchronized on the controller, like
     * disconnect and write, so a write cannot run while a transport is being set up.
     */
    private synchronized boolean connectRemoteDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "connectRemoteDevice()");

        int deviceType = remoteDevice.getType();

        if (deviceType == 0) {
            if (!connectSerialDevice2(remoteDevice.getUsbDevice(), remoteDevice.getSerialSpeed())) {
                LogUtil.log(0, true, logTag, "Failed to connect Serial remote device!");
                return false;
            }
        }
        else if (deviceType == 1) {
            if (!connectUsbDevice()) {
                LogUtil.log(0, true, logTag, "Failed to connect USB remote device!");
                return false;
            }
        }
        else if (deviceType == 2) {
            if (!connectBleDevice2(remoteDevice.getAddress())) {
                LogUtil.log(0, true, logTag, "Failed to connect BLE remote device!");
                return false;
            }
        }
        else if (deviceType == 3) {
            if (!connectBtSppDevice2(remoteDevice.getBtDevice())) {
                LogUtil.log(0, true, logTag, "Failed to connect BT SPP remote device!");
                return false;
            }
        }
        else if (deviceType == 4) {
            if (!connectWifiDevice2(remoteDevice.getWifiDevice())) {
                LogUtil.log(0, true, logTag, "Failed to connect WiFi remote device!");
                return false;
            }
        }
        else if (deviceType == 5) {
            if (!connectWifiP2pDevice2(remoteDevice.getWifiP2pDevice())) {
                LogUtil.log(0, true, logTag, "Failed to connect WiFi P2P remote device!");
                return false;
            }
        }
        else if (deviceType == 7) {
            if (!connectE2sDevice2(remoteDevice.getE2sDevice())) {
                LogUtil.log(0, true, logTag, "Failed to connect E2S remote device!");
                return false;
            }
        }
        else {
            LogUtil.log(0, true, logTag, "Unsupported remote device type!");
            return false;
        }

        return true;
    }

    /**
     * Mirrors the connect dispatch, with one difference: an unsupported type is only logged and
     * still returns true, so stopController2 goes on to quit the looper.
     */
    private synchronized boolean disconnectRemoteDevice2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "disconnectRemoteDevice()");

        int deviceType = remoteDevice.getType();

        if (deviceType == 0) {
            if (!disconnectSerialDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect Serial remote device!");
                return false;
            }
        }
        else if (deviceType == 1) {
            if (!disconnectUsbDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect BLE remote device!");
                return false;
            }
        }
        else if (deviceType == 2) {
            if (!disconnectBleDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect BLE remote device!");
                return false;
            }
        }
        else if (deviceType == 3) {
            if (!disconnectBtSppDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect WiFi remote device!");
                return false;
            }
        }
        else if (deviceType == 4) {
            if (!disconnectWifiDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect WiFi remote device!");
                return false;
            }
        }
        else if (deviceType == 5) {
            if (!disconnectWifiP2pDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect WiFi P2P remote device!");
                return false;
            }
        }
        else if (deviceType == 7) {
            if (!disconnectE2sDevice2()) {
                LogUtil.log(0, true, logTag, "Failed to disconnect E2S remote device!");
                return false;
            }
        }
        else {
            LogUtil.log(0, true, logTag, "Unsupported remote device type!");
        }

        return true;
    }

    /**
     * Called on the looper thread for messages 102 and 104 and directly on caller threads by the
     * command methods. Being synchronized keeps the bytes of two packets from interleaving in the
     * pipe.
     */
    private synchronized boolean writeRemoteDevice2(RemotePacket packet) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "writeRemoteDevice()");

        int deviceType = remoteDevice.getType();

        if (deviceType == 0) {
            if (!writeSerialDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to Serial remote device!");
                return false;
            }
        }
        else if (deviceType == 1) {
            if (!writeUsbDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to USB remote device!");
                return false;
            }
        }
        else if (deviceType == 2) {
            if (!writeBleDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to BLE remote device!");
                return false;
            }
        }
        else if (deviceType == 3) {
            if (!writeBtSppDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to BT SPP remote device!");
                return false;
            }
        }
        else if (deviceType == 4) {
            if (!writeWifiDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to WiFi remote device!");
                return false;
            }
        }
        else if (deviceType == 5) {
            if (!writeWifiP2pDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to WiFi P2P remote device!");
                return false;
            }
        }
        else if (deviceType == 7) {
            if (!writeE2sDevice2(packet)) {
                LogUtil.log(0, true, logTag, "Failed to write a packet to E2S remote device!");
                return false;
            }
        }
        else {
            LogUtil.log(0, true, logTag, "Unsupported remote device type!");
            return false;
        }

        return true;
    }

    /**
     * Command 1 with no payload. Reports connectable only when a result arrives with a byte array
     * whose first two bytes are both 1.
     */
    public boolean isRemoteDeviceConnectable2() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "isRemoteDeviceConnectable()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(1, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        // Clearing before the write matters: a reply that arrives between the write and the wait
        // must not be wiped, or notifyUpdate would block until the timeout.
        clearResult2();
        writeRemoteDevice2(packet);
        // Blocks this thread for up to timeoutMs. Replies come through message 103 on the looper
        // thread, so calling this from the looper itself would keep that message from being
        // handled until the wait ends.
        notifyUpdate();

        if (syncResult) {
            if (syncResultData != null) {
                // The result data has to be a byte array of at least two bytes. For example {1, 1}
                // gives true, while {1, 0} or {0, 1} gives false.
                byte[] values = (byte[])syncResultData;
                boolean remoteConnectable = false;
                if (values[0] == 1 && values[1] == 1) {
                    remoteConnectable = true;
                }

                if (debugEnabled) LogUtil.log(3, true, logTag, "Remote device is " +
                        (remoteConnectable ? "connectable." : "not connectable."));

                return remoteConnectable;
            }
        }

        if (debugEnabled) LogUtil.log(3, true, logTag, "Failed to get remote device state!");

        return false;
    }

    /**
     * Command 5. Returns the result flag passed to onResult, and any result data is not read, so
     * false covers both a failed request and a timeout.
     */
    public boolean getRemoteDeviceSoundState() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "getRemoteDeviceSoundState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(5, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /**
     * Command 6 with one byte, 1 for enabled and 0 for disabled. Returns the result flag, which is
     * false on timeout.
     */
    public boolean setRemoteDeviceSoundState(boolean enabled) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceSoundState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        byte[] values = new byte[1];
        values[0] = (byte)(enabled ? 1 : 0);

        RemotePacket packet = RemotePacket.makeCommandPacket(6, values);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /**
     * Command 7 with no payload. As with the sound state, only the result flag is returned.
     */
    public boolean getRemoteDeviceVibratorState() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "getRemoteDeviceVibratorState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(7, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /**
     * Command 8 with one byte, 1 or 0. Returns the result flag, which is false on timeout.
     */
    public boolean setRemoteDeviceVibratorState(boolean enabled) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceVibratorState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        byte[] values = new byte[1];
        values[0] = (byte)(enabled ? 1 : 0);

        RemotePacket packet = RemotePacket.makeCommandPacket(8, values);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /**
     * Command 9 with the module value as one byte. Values other than 0, 1 and 2 return false
     * before the connection check and without a log line.
     */
    public boolean setRemoteDeviceTriggerActiveModule(int module) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceTriggerActiveModule() " +
                "module=" + module);

        if (!(module == 0 || module == 1 || module == 2)) {
            return false;
        }

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        byte[] values = new byte[1];
        values[0] = (byte)(module);

        RemotePacket packet = RemotePacket.makeCommandPacket(9, values);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    public boolean setRemoteDeviceTimeZone() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceTimeZone()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        // Command 203 with the default time zone ID encoded in the platform's default charset,
        // which is UTF-8 on Android.
        RemotePacket packet = RemotePacket.makeCommandPacket(203, TimeZone.getDefault().getID()
                .getBytes());
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    public boolean setRemoteDeviceTime() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceTime()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        // Long.SIZE / Byte.SIZE is 64 / 8 = 8 bytes. ByteBuffer is big-endian by default, so 1000
        // ms is sent as 00 00 00 00 00 00 03 E8.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/Byte.SIZE);
        buffer.putLong(Calendar.getInstance().getTimeInMillis());

        // Command 202 carrying the current epoch time in milliseconds.
        RemotePacket packet = RemotePacket.makeCommandPacket(202, buffer.array());
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /**
     * Command 204. Returns 1 when not connected, 20 when the packet cannot be built, the reply
     * value on success, and -1 when no successful result arrives. A 1 or a 20 can therefore also
     * be a fallback rather than a reply.
     */
    public int getRemoteDeviceSoundMaxVolume() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "getRemoteDeviceSoundMaxVolume()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return 1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(204, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return 20;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        if (syncResult) {
            if (syncResultData != null) {
                // The result data has to be an Integer, because the cast unboxes it.
                int maxVolume = (int)syncResultData;
                return maxVolume;
            }
        }

        return -1;
    }

    /**
     * Command 205, with the same fallbacks: 1 when not connected, 20 on a packet error and -1
     * without a successful result.
     */
    public int getRemoteDeviceSoundVolume() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "getRemoteDeviceSoundVolume()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return 1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(205, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return 20;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        if (syncResult) {
            if (syncResultData != null) {
                int retVolume = (int)syncResultData;
                return retVolume;
            }
        }

        return -1;
    }

    public boolean setRemoteDeviceSoundVolume(int volume) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceSoundVolume()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        byte[] values = new byte[1];
        // Only the low 8 bits are sent. For example 300 becomes 44, and 200 becomes the signed
        // byte -56 (0xC8).
        values[0] = (byte)volume;

        // Command 206 with the one-byte volume. Returns the result flag.
        RemotePacket packet = RemotePacket.makeCommandPacket(206, values);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    public boolean getRemoteDeviceBootSoundState() {
        if (debugEnabled) LogUtil.log(3, true, logTag, "getRemoteDeviceBootSoundState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        // With fewer than 5 sends counted by the sender, or no sender (count 0), nothing is sent
        // and false is returned.
        if (getSendCount() < 5) {
            return false;
        }

        // Command 207 with no payload, and only the result flag is returned.
        RemotePacket packet = RemotePacket.makeCommandPacket(207, null);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    public boolean setRemoteDeviceBootSoundState(boolean enabled) {
        if (debugEnabled) LogUtil.log(3, true, logTag, "setRemoteDeviceBootSoundState()");

        if (!isConnected()) {
            LogUtil.log(0, true, logTag, "No remote connection!");
            return false;
        }

        // The same send-count gate as the getter: below 5, the setting is neither sent nor logged.
        if (getSendCount() < 5) {
            return false;
        }

        byte[] values = new byte[1];
        values[0] = (byte)(enabled ? 1 : 0);

        // Command 208 with one byte, 1 or 0.
        RemotePacket packet = RemotePacket.makeCommandPacket(208, values);
        if (packet == null) {
            LogUtil.log(0, true, logTag, "Packet error!");
            return false;
        }

        clearResult2();
        writeRemoteDevice2(packet);
        notifyUpdate();

        return syncResult;
    }

    /*============================================================================================
     * Waits until a result is notified or the default timeout expires.
     *============================================================================================*/
    @Override
    public void notifyUpdate() {
        // Callers clear the flags (clearResult2), send a command and then block here until its
        // result, unless it has already arrived. A timeout leaves syncResult false and
        // syncResultData null. Every getter and setter below then reports failure or its fallback
        // value.
        synchronized (syncLock) {
            // The wait is skipped when onResult already set resultReady after the last
            // clearResult2.
            try {
                if (debugEnabled) LogUtil.log(3, true, logTag, "waitSyncEvent() wait.");
                if (!resultReady) {
                    // Returns when notified, when timeoutMs passes or on interrupt. When it is not
                    // woken by onResult, the flags stay as clearResult2 left them.
                    syncLock.wait(timeoutMs);
                }
                // Resetting here stops a later wait from passing straight through on a result that
                // has already been consumed.
                resultReady = false;
                if (debugEnabled) LogUtil.log(3, true, logTag, "waitSyncEvent() resumed.");
            }
            catch (InterruptedException e) {
                // An interrupt is only printed. The method returns with whatever flags are set,
                // and the thread's interrupt status stays cleared.
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets all three sync fields under the lock, so a result from an earlier command cannot
     * satisfy the next wait.
     */
    private void clearResult2() {
        synchronized (syncLock) {
            syncResult = false;
            syncResultData = null;
            resultReady = false;
        }
    }

    /*============================================================================================
     * Waits until a result is notified or the given timeout expires.
     *============================================================================================*/
    @Override
    public void onEvent(int timeoutMs) {
        // Unlike notifyUpdate, the result fields are cleared and the wait always runs for the
        // given timeout, whatever resultReady says, and resultReady is left unchanged.
        synchronized (syncLock) {
            syncResult = false;
            syncResultData = null;

            try {
                if (debugEnabled) LogUtil.log(3, true, logTag, "waitSyncEvent() wait.");
                syncLock.wait(timeoutMs);
                if (debugEnabled) LogUtil.log(3, true, logTag, "waitSyncEvent() resumed.");
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the result under syncLock and sets resultReady before notifying. A waiter that wakes
     * then reads both fields together, and one that has not yet waited skips its wait.
     */
    @Override
    public void onResult(boolean result, Object resultData) {
        synchronized (syncLock) {
            syncResult = result;
            syncResultData = resultData;
            resultReady = true;

            if (debugEnabled) LogUtil.log(3, true, logTag, "notifySyncEvent() notify[result="
                    + result + ", resultData=" + resultData + "]");
            // This wakes one thread waiting in notifyUpdate or onEvent. If nobody is waiting yet,
            // notifyUpdate finds the result ready; the next command clears it.
            syncLock.notify();
        }
    }

    /**
     * Runs on the calling thread, the looper for messages 100, 101 and 102, with callbackLock held
     * during every callback. A callback that adds or removes callbacks from this same thread while
     * the loop runs would change the map during iteration, which HashMap iterators reject with
     * ConcurrentModificationException.
     */
    private void notifyCallbacks(boolean result, @Nullable Object resultData) {
        synchronized (callbackLock) {
            Collection<RemoteCallback> c = callbacks.values();
            Iterator<RemoteCallback> itr = c.iterator();

            while(itr.hasNext()) {
                RemoteCallback callback = itr.next();
                // Each registered callback gets the same result and data, in HashMap order, which
                // is not defined.
                if (callback != null) {
                    callback.onResult(result, resultData);
                }
                else {
                    LogUtil.log(0, true, logTag, "Null event sync callback!");
                }
            }
        }
    }
}
