/*
 * Decodes the payload of a received packet and sends remote events to Android Handlers registered
 * by module id. handleRemoteData builds RemoteData from the packet bytes, and only data with flag
 * 1 goes on to handleRemoteEvent as an event. handleRemoteEvent uses the handler stored for module
 * 0 or 1 and turns key, settings and other events into messages. Device events from module 7 go to
 * both of those handlers. Events for a module with no registered handler produce no message.
 */
package com.jaldetor.lib.remote.handler;

import android.os.Handler;

import com.jaldetor.lib.remote.type.Module;
import com.jaldetor.lib.remote.type.RemoteData;
import com.jaldetor.lib.remote.type.RemoteEvent;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

public class RemoteDataHandler {

    private static final String TAG = "RemoteDataHandler";
    private static final boolean LOG_ENABLED = true;

    /**
     * Maps each module id to one Handler; a later registration replaces the earlier one.
     */
    private final HashMap<Integer, Handler> handlers = new HashMap<Integer, Handler>();

    /**
     * Stores the given handler even when it is null, whereas registerHandler treats null as
     * removal.
     */
    public RemoteDataHandler(final int moduleId, final Handler handler) {
        handlers.put(moduleId, handler);
    }

    /**
     * Passing null unregisters the module, and its events then produce no messages.
     */
    public void registerHandler(final int moduleId, final Handler handler) {
        if (null != handler) {
            handlers.put(moduleId, handler);
        } else {
            handlers.remove(moduleId);
        }
    }
    

    /**
     * Returns false on every path, even after an event has been dispatched; tagType only affects
     * the formatting of module 1 events with code id 1.
     */
    public boolean handleRemoteData(final RemotePacket packet, final int tagType) {
        if (null == packet) {
            LogUtil.log(0, LOG_ENABLED, TAG, "handleRemoteData() null packet!");
            return false;
        }

        LogUtil.log(3, LOG_ENABLED, TAG, "handleRemoteData() packet=" + packet.toString());

        boolean ret = false;

        final RemoteData data = RemoteData.fromBytes(packet.getData());
        if (null == data) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Null remote data!");
            return ret;
        }

        final int flag = data.getFlag();
        // Flag 1 marks an event; any other flag is treated as transparent data and only logged.
        if (1 == flag) {
            final RemoteEvent event = new RemoteEvent(data);
            handleRemoteEvent(event, tagType);
        } else {
            LogUtil.log(3, LOG_ENABLED, TAG, "Transparent data from module or loopback!");
            // Transparent
        }

        return ret;
    }


    /**
     * Returns false only when Module.isValid rejects the id, and true otherwise, even if no
     * handler was found or no branch matched.
     */
    private boolean handleRemoteEvent(final RemoteEvent event, final int tagType) {
        LogUtil.log(3, LOG_ENABLED, TAG, "handleRemoteEvent() event=" + event.toString());

        // eventId holds the event type and codeId holds the event id, and the branches below test
        // the type.
        final int moduleId = event.getModuleId();
        final int eventId = event.getEventType();
        final int codeId = event.getEventId();

        if (!Module.isValid(moduleId)) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Invalid or unsupported module id! --> " + moduleId);
            return false;
        }

        // For modules 0 and 1, event type 0 is only logged, type 2 posts key action and key code
        // as arg1 and arg2, type 3 posts a supported setting, and any other type posts the event
        // data with codeId as arg1.
        if (moduleId == 0) {
            final Handler handler = handlers.get(moduleId);

            if (null != handler) {
                if (0 == eventId) {
                    LogUtil.log(3, LOG_ENABLED, TAG, "handleRemoteEvent() device state.");
                } else if (2 == eventId) {
                    handler.obtainMessage(113, event.getKeyAction(),
                            event.getKeyCode()).sendToTarget();
                } else if (3 == eventId) {
                    final int settingType = event.getSettingType();
                    final byte[] settingValue = event.getSettingValue();

                    // A negative setting type or a missing value is ignored and no message is
                    // sent.
                    if (settingType < 0 || null == settingValue) {
                        // Invalid settings event
                    } else {
                        switch (settingType) {
                            case 10:
                                // Sends the setting type as arg1 and a Boolean obj that is true
                                // for any nonzero first byte, such as 0x01 or 0x02.
                                handler.obtainMessage(114,
                                        (int) settingType, 0, 0 != settingValue[0]).sendToTarget();
                                break;
                        }
                    }
                } else {
                    handler.obtainMessage(112, codeId, 0, event.getDataAsString()).sendToTarget();
                }
            }
        } else if (moduleId == 1) {
            final Handler handler = handlers.get(moduleId);

            if (null != handler) {
                if (0 == eventId) {
                    LogUtil.log(3, LOG_ENABLED, TAG, "handleRemoteEvent() device state.");
                } else if (2 == eventId) {
                    handler.obtainMessage(123, event.getKeyAction(),
                            event.getKeyCode()).sendToTarget();
                } else if (3 == eventId) {
                    final int settingType = event.getSettingType();
                    final byte[] settingValue = event.getSettingValue();

                    if (settingType < 0 || null == settingValue) {
                        // Invalid settings event
                    } else {
                        switch (settingType) {
                            case 20:
                                handler.obtainMessage(124,
                                        (int) settingType, 0, 0 != settingValue[0]).sendToTarget();
                                break;
                            case 21:
                                // The byte is signed, so values from 0x80 up read as negative and
                                // fail the range check; a value of 4 is also dropped, while 5 up
                                // to RFID.Power.MAX_POWER is posted as an Integer.
                                final int power = (int) settingValue[0];
                                if (5 <= power && power <= RFID.Power.MAX_POWER) {
                                    handler.obtainMessage(124,
                                            (int) settingType, 0, (int) settingValue[0]).sendToTarget();
                                }
                                break;
                        }
                    }
                } else {
                    String data = null;
                    
                    // Data for code id 1 is formatted with the given tagType, other codes use the
                    // plain string, and the result value goes in arg2.
                    if (codeId == 0x01) {
                    	data = event.getFormattedData(tagType);
                    } else {
                    	data = event.getDataAsString();
                    }
                    handler.obtainMessage(122, codeId,
                            event.getResultValue(), data).sendToTarget();
                }
            }
        } else if (moduleId == 7) {
            // Device events from module 7 go to both module handlers, as 111 to module 0's and 121
            // to module 1's; other event types send nothing.
            Handler handler = handlers.get(0);
            if (null != handler) {
                if (0 == eventId) {
                    handler.obtainMessage(111, event.getDeviceEvent()).sendToTarget();
                }
            }

            handler = handlers.get(1);

            if (null != handler) {
                if (0 == eventId) {
                    handler.obtainMessage(121, event.getDeviceEvent()).sendToTarget();
                }
            }
        } else {
            // Reached only for ids that Module.isValid accepts other than 0, 1 and 7.
            LogUtil.log(0, LOG_ENABLED, TAG, "Invalid or unsupported module id! --> " + moduleId);
        }

        return true;
    }
}
