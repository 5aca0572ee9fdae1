package com.jaldetor.lib.rfid.protocol;

import android.support.annotation.Nullable;
import android.util.Log;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.Settings;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.FwUpgrader;
import com.jaldetor.lib.rfid.vendor.chip.impinj.MacCommands;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.rfid.vendor.tag.ids.TagCodecs;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import java.io.File;
import java.util.Locale;

public class ProtocolImpinj {

    private final Channel channel;

    private final MacCommands impinjChip;

    private final Settings settings;

    private final MemValues commandBuffer;

    private boolean busy;

    private ResponseBuffer analyzer;

    private ImpinjFirmwareUpdater firmwareUpdater;

    @Nullable
    public PriorAuthentication getPriorAuthentication() {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetPriorAuthentication()");

        if (!isConnected()) return null;

        // State 9 is set before each register read and reset to 0 on every exit path, including
        // failures.
        setState2(9);

        // Step 1. length
        if (indyReadMacRegister2(0xE0D) <= 0) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to write read register command for authentication message length!");
            setState2(0);
            return null;
        }

        startResponseThread(0L);
        // -32 is the failure marker when no result string arrived. The string is parsed as
        // decimal, so a non-numeric reply throws NumberFormatException instead of returning null.
        int result = getResultString() != null ? Integer.parseInt(getResultString()) : -32;
        if (result == -32) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to get the length of authentication message! result=" + result);
            setState2(0);
            return null;
        }

        PriorAuthentication priorAuthentication = new PriorAuthentication();
        priorAuthentication.setLength(result);

        int length = result;
        // A zero length returns at once with only the length set and no message read.
        if (length == 0) {
            setState2(0);
            return priorAuthentication;
        }

        // Step 2. message
        int doubleWords = (length + 31) / 32;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < doubleWords; i++) {
            setState2(9);

            if (indyReadMacRegister2((short) (0xE0F + i)) <= 0) {
                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to write read register command for authentication message!");
                setState2(0);
                return null;
            }

            startResponseThread(0L);
            result = getResultString() != null ? Integer.parseInt(getResultString()) : -32;
            if (result == -32) {
                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "Failed to get the double words of authentication message! result=" + result);
                setState2(0);
                return null;
            }

            // %08X always yields exactly 8 digits, including for negative ints, which print as
            // their two's-complement pattern. The truncation below depends on this fixed width.
            builder.append(String.format(Locale.US, "%08X", result));
        }

        setState2(0);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "message=" + builder);

        // Trailing 0s
        int remainder = (length + 3) / 4 % 8;
        int trailPaddingDigits = (8 - remainder) % 8;
        String message = builder.substring(0, builder.length() - trailPaddingDigits);
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "message(truncated)=" + message + " trailPaddingDigits=" + trailPaddingDigits);

        priorAuthentication.setMessage(message);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "authentication: " + priorAuthentication);

        return priorAuthentication;
    }

    public int setPriorAuthentication(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySetPriorAuthentication() message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        // length is in bits and each hex digit carries 4, so a 10-digit message allows at most 40
        // bits.
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        // At most 8 words, i.e. 64 hex digits or 256 bits, fit the message registers 0xE0F to
        // 0xE16. The 100-entry array is always larger than needed.
        if (size > 8) return -3;

        setState2(10);

        int[] msgWords = new int[100];
        ArrayUtil.hexToInts(msgWords, message.toCharArray());

        int result = indyWriteMacRegister2(0xE0D, length);

        int index = 0;
        while (index < size) {
            result = indyWriteMacRegister2((short) (0xE0F + index), msgWords[index]);
            if (result <= 0) break;

            index++;
        }

        setState2(0);

        // Register writes report success as a positive value. Callers get 0 on success, otherwise
        // the non-positive write result. The same convention holds for every command method here.
        return (result > 0 ? 0 : result);
    }

    public int getPriorAuthenticationState() {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetPriorAuthenticationState()");
        return settings.getPriorAuthenticationState2() ? 1 : 0;
    }

    public int setPriorAuthenticationState(int state) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySetPriorAuthenticationState() state=" + state);
        settings.setPriorAuthenticationState2(state != 0);
        return 0;
    }

    public int authenticate(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyAuthenticate() message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState2(20);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(19);

        int[] msgWords = new int[100];
        ArrayUtil.hexToInts(msgWords, message.toCharArray());

        int result = indyWriteMacRegister2(0xE0D, length);
        if (result > 0) {
            int index = 0;
            while (index < size) {
                result = indyWriteMacRegister2((short) (0xE0F + index), msgWords[index]);
                if (result <= 0) break;

                index++;
            }

            if (result > 0) {
                // 0xF000 is written last, and only after the length and every message word were
                // written successfully.
                result = indyWriteMacRegister2(0xF000, 0x3B);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int nxpAuthenticate(int tam, String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyNxpAuthenticate() tam=" + tam + " message=" + message + " length=" + length);

        if (!isConnected()) return -7;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        String iChallenge;
        if (tam == RFID.AuthenticationMethod.Tam.TAM1) {
            // TAM1 and TAM2 strip different prefixes from the message. A null result means the
            // prefix did not match and the call is rejected.
            iChallenge = TagCodecs.TagIdCodec.stripIdPrefix(message);
        } else {
            iChallenge = TagCodecs.SensorIdCodec.stripSensorId(message);
        }

        if (iChallenge == null) return -3;

        setState2(20);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(19);
        commandBuffer.setIChallenge2(iChallenge);

        int[] msgWords = new int[100];
        ArrayUtil.hexToInts(msgWords, message.toCharArray());

        int result = indyWriteMacRegister2(0xE0D, length);
        if (result > 0) {
            int index = 0;
            while (index < size) {
                result = indyWriteMacRegister2((short) (0xE0F + index), msgWords[index]);
                if (result <= 0) break;

                index++;
            }

            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, 0x3B);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int setAuthenticationParams(int tam, int bank, int ptr, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyNxpAuthenticate() tam=" + tam + " bank=" + bank + " ptr=" + ptr + " length=" + length);

        if (!isConnected()) return -7;

        if ((tam != RFID.AuthenticationMethod.Tam.TAM1) && (tam != RFID.AuthenticationMethod.Tam.TAM2)) return -3;

        // An out-of-range bank returns 11, not the -3 used for other bad parameters.
        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (bank != 1) && (bank != 2) && (bank != 3)) return 11;

        // For TAM2, ptr and length may only be 0 or 1. TAM1 ignores bank, ptr and length entirely.
        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (ptr != 0) && (ptr != 1)) return -3;

        if ((tam == RFID.AuthenticationMethod.Tam.TAM2) && (length != 0) && (length != 1)) return -3;

        setState2(20);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(tam == RFID.AuthenticationMethod.Tam.TAM1 ? 140 : 141);

        // Starts at 0 so that TAM1, which writes no parameter registers, still passes the >= 0
        // check and reaches the command write.
        int result = 0;
        if (tam == RFID.AuthenticationMethod.Tam.TAM2) {
            result = indyWriteMacRegister2(0xA02, bank);

            if (result > 0) {
                result = indyWriteMacRegister2(0xA03, ptr);
                if (result > 0) {
                    result = indyWriteMacRegister2(0xA04, length);
                }
            }
        }

        if (result >= 0) {
            // The command code depends on tam: 0x30 for TAM1 and 0x31 for TAM2, matching RF
            // command 140 or 141 above.
            result = indyWriteMacRegister2(0xF000, tam == RFID.AuthenticationMethod.Tam.TAM1 ? 0x30 : 0x31);
        }

        return (result > 0 ? 0 : result);
    }

    public int authComm(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyAuthComm() message=" + message + " length=" + length);

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState2(21);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(21);

        int[] msgWords = new int[100];
        ArrayUtil.hexToInts(msgWords, message.toCharArray());

        int result = 0;

        result = indyWriteMacRegister2(0xE17, len);
        if (result > 0) {
            result = indyWriteMacRegister2(0xF000, 0x3C);
        }

        return (result > 0 ? 0 : result);
    }

    public int secureComm(String message, int length) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indySecureComm() message=" + message + " length=" + length);

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        if (length > len * 4) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState2(22);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(20);

        int[] msgWords = new int[100];
        ArrayUtil.hexToInts(msgWords, message.toCharArray());

        int result = 0;
        result = indyWriteMacRegister2(0xE17, length);
        if (result > 0) {
            result = indyWriteMacRegister2(0xF000, 0x3D);
        }

        return (result > 0 ? 0 : result);
    }

    public int keyUpdate(int keyId, String message, int length) {
        // The key is masked in the log, and the access password is masked the same way in the
        // other commands.
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyKeyUpdate() keyId=" + keyId + " message=" + (message == null ? null : "****") + " length=" + length);

        if (!isConnected()) return -7;

        if (!ParamCodec.isByte(keyId)) return -3;

        if ((message == null) || (message.length() == 0)) return -3;

        int len = message.length();
        // The key length is capped at 256 bits even if the string is longer. The same limit
        // follows from the 8-word check below.
        if ((length > len * 4) || (length > 64 * 4)) return -3;

        int size;
        if (len % 8 == 0) {
            size = len / 8;
        } else {
            size = (len / 8) + 1;
        }

        if (size > 8) return -3;

        setState2(23);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(24);

        int[] keyWords = new int[100];
        ArrayUtil.hexToInts(keyWords, message.toCharArray());

        int result = indyWriteMacRegister2(0xE54, keyId);
        if (result > 0) {
            result = indyWriteMacRegister2(0xE17, length);
            if (result > 0) {
                int index = 0;
                while (index < size) {
                    // Key words go to 0xE19 onward, with the bit length in 0xE17 and the key id in
                    // 0xE54, all written before the command.
                    result = indyWriteMacRegister2((short) (0xE19 + index), keyWords[index]);
                    if (result < 0) break;

                    index++;
                }

                if (result > 0) {
                    result = indyWriteMacRegister2(0xF000, 0x3E);
                }
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int setTagPrivilege(int target, int set, int keyId, int privilege, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyTagPrivilege() target=" + target
                + " action=" + set
                + " keyId=" + keyId
                + " privilege=" + privilege + "(" + String.format(Locale.US, "0x%04x", privilege) + ")"
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        if ((set != 0) && (set != 1)) return -3;

        // The encoded mode word is only used to range-check target, keyId and privilege. The raw
        // privilege value is what goes into 0xE50.
        if (ParamCodec.ModeWordCodec.encode(target, keyId, privilege) < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState2(24);
        channel.clear();

        commandBuffer.resetValues();
        // set 0 and 1 select RF command 25 or 26 and MAC command 0x3F or 0x40. Any other value was
        // already rejected.
        commandBuffer.setRFCommand2(set == 0 ? 25 : 26);

        // Stays 0 when no access password is given, so the >= 0 check lets the command go ahead
        // without the 0xA06 write. A failed password write (negative) stops it.
        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister2(0xA06, RfidUtil.makePasswordValue2(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister2(0xE50, privilege);
            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, (set == 0 ? 0x3F : 0x40));
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int readBuffer(int offset, int wordCount) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyReadBuffer() wordPtr=" + offset + " bitCount=" + wordCount);

        if (!isConnected()) return -7;

        if (!ParamCodec.FieldRanges.isValid12Bit(offset)) return -3;

        if (!ParamCodec.FieldRanges.isValidCount(wordCount)) return -3;

        // The offset must fit in 12 bits, and the word count is range-checked separately before
        // any register is written.
        int result = indyWriteMacRegister2(0xE22, offset);
        if (result > 0) {
            result = indyWriteMacRegister2(0xE21, wordCount);
            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, 0x47);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int untraceable(int u, int epcLength, int epc, int tid, int user, int range, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyUntraceable() u=" + u
                + " epcLength=" + epcLength + "(" + String.format(Locale.US, "0x%03x", epcLength) + ")"
                + " epc=" + epc
                + " tid=" + tid
                + " user=" + user
                + " range=" + range
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        // All six fields are packed into one control word. A negative result means one of them is
        // out of range.
        int controlWord = ParamCodec.ControlWordCodec.encode(u, epcLength, epc, tid, user, range);
        if (controlWord < 0) return -3;

        // An invalid password returns 4, and this check comes after parameter validation, so bad
        // parameters report -3 first.
        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState2(26);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(22);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister2(0xA06, RfidUtil.makePasswordValue2(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister2(0xE51, controlWord);
            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, 0x41);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int fileOpen(int fileNum) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyFileOpen() fileNum=" + fileNum);

        if (!isConnected()) return -7;

        // Only the file number is used. The other header fields stay 0, and a negative result
        // means fileNum is out of range.
        int packetHeader = ParamCodec.PacketHeaderCodec.encode(fileNum, 0, 0, 0, 0);
        if (packetHeader < 0) return -3;

        setState2(27);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(17);

        int result = indyWriteMacRegister2(0xE52, packetHeader);
        if (result > 0) {
            result = indyWriteMacRegister2(0xF000, 0x42);
        }

        return (result > 0 ? 0 : result);
    }

    public int fileList(int numFiles, int addFiles) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyFileList() fileNum=" + numFiles + " addFiles=" + addFiles);

        if (!isConnected()) return -7;

        // numFiles and addFiles use the first and last header fields, and the rest stay 0.
        int packetHeader = ParamCodec.PacketHeaderCodec.encode(numFiles, 0, 0, 0, addFiles);
        if (packetHeader < 0) return -3;

        setState2(28);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(23);

        int result = indyWriteMacRegister2(0xE52, packetHeader);
        if (result > 0) {
            result = indyWriteMacRegister2(0xF000, 0x43);
        }

        return (result > 0 ? 0 : result);
    }

    public int filePrivilege(int target, int modified, int readWrite, int fileNum, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyFilePrivilege() target=" + target
                        + " action=" + modified
                        + " keyId=" + readWrite
                        + " privilege=" + fileNum + "(" + String.format(Locale.US, "0x%01x", fileNum) + ")"
                        + " accessPassword=" + (accessPassword == null ? null : "****"));

        if (!isConnected()) return -7;

        if ((modified != 0) && (modified != 1)) return -3;

        // The header packs target, fileNum and readWrite. modified only chooses between RF command
        // 27/28 and MAC command 0x44/0x45.
        int packetHeader = ParamCodec.PacketHeaderCodec.encode(0, target, fileNum, readWrite, 0);
        if (packetHeader < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState2(29);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(modified == 0 ? 27 : 28);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister2(0xA06, RfidUtil.makePasswordValue2(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister2(0xE52, packetHeader);
            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, modified == 0 ? 0x44 : 0x45);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int fileSetup(int fileType, int fileSize, String accessPassword) {
        LogUtil.log(
                Log.DEBUG,
                true,
                "ProtocolImpinj",
                "indyFileSetup() type=" + fileType
                + " size=" + fileSize
                + " accessPassword=" + (accessPassword == null ? null : "****"));

        int packetHeader;

        if (!isConnected()) return -7;

        // Type and size are packed into one word for register 0xE53. A negative result means
        // either value is out of range.
        packetHeader = ParamCodec.CommandWordCodec.encode(fileType, fileSize);
        if (packetHeader < 0) return -3;

        if ((accessPassword != null) && !RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        setState2(30);
        channel.clear();

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(29);

        int result = 0;
        if (accessPassword != null) {
            result = indyWriteMacRegister2(0xA06, RfidUtil.makePasswordValue2(accessPassword));
        }

        if (result >= 0) {
            result = indyWriteMacRegister2(0xE53, packetHeader);
            if (result > 0) {
                result = indyWriteMacRegister2(0xF000, 0x46);
            }
        }

        return (result > 0 ? 0 : result);
    }

    public int upgradeFirmware(final String path) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyUpgradeFW");

        if (!isConnected()) return -7;

        File file = new File(path);
        // The path is checked here, on the caller's thread, so a missing file gives -13 at once
        // and no thread is started.
        if (!file.exists()) return -13;

        final Thread thread = new Thread() {
            @Override
            public void run() {
                FwUpgrader fwUpdater = new FwUpgrader(ProtocolImpinj.this);

                boolean startResult = fwUpdater.begin();
                boolean result = false;

                setRunning(true);

                if (startResult) {
                    sendMessage(15, 0, (Object) null);
                    result = fwUpdater.upgrade(path);
                } else {
                    sendMessage(15, -1, (Object) null);
                }

                // end() runs even when begin() failed, and the setting reset and setRunning(false)
                // below always follow. This way a failed start does not leave the upgrader or the
                // running flag set.
                boolean endResult = fwUpdater.end();

                setSetting(41, 0);

                setRunning(false);

                LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "startResult=" + startResult + ", result=" + result + ", endResult=" + endResult);

                if (startResult && result && endResult) {
                    // Success requires begin, upgrade and end all to succeed. The final report is
                    // posted with a 4000 ms delay in both cases.
                    sendMessageDelayed(17, 0, null, 4000L);
                } else {
                    sendMessageDelayed(17, -1, null, 4000L);
                }
            }
        };
        thread.setName("indyUpdateFW");
        thread.start();

        // Returns as soon as the worker thread starts. The real outcome arrives later as message
        // 17 (0 or -1), and message 15 earlier signals whether begin() worked.
        return 0;
    }

    /////////////////////////////
    // Settings
    /////////////////////////////

    public String getSetting(int setting) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetSetting");

        if (!isConnected()) return null;

        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(setting);

        // An unknown setting returns an empty string. null is returned only when not connected.
        String value = "";
        switch (setting) {
            case 43:
                value = String.format(Locale.US, "%d", settings.getHoppingState2() ? 1 : 0);
                break;
            case 44:
                value = String.format(Locale.US, "%d", settings.getChannelNumber2());
                break;
            case 80:
                value = settings.getAccessPassword2();
                break;
            case 81:
                value = settings.getKillPassword();
                break;
            case 82:
                value = String.format(Locale.US, "%d", settings.getInventoryRssiReportState2());
                break;
            case 83:
                value = String.format(Locale.US, "%d", settings.getInventorySelectionTarget2());
                break;
            case 84:
                value = String.format(Locale.US, "%d", settings.getInventorySessionTarget2());
                break;
            case 85:
                value = String.format(Locale.US, "%d", settings.getSession3());
                break;
            case 86:
                value = String.format(Locale.US, "%d", settings.getAccessTimeout2());
                break;
            case 87:
                value = String.format(Locale.US, "%d", settings.getAccessRetryInterval2());
                break;
            case 88:
                value = String.format(Locale.US, "%d", settings.getSelectionMaskState2() ? 1 : 0);
                break;
            case 89:
                value = String.format(Locale.US, "%d", settings.getInventoryPhaseReportState2());
                break;
            case 90:
                value = String.format(Locale.US, "%d", settings.getInventoryFastIdReportState2());
                break;
            case 91:
                value = String.format(Locale.US, "%d", settings.getInventoryChannelReportState2());
                break;
            case 92:
                value = String.format(Locale.US, "%d", settings.getInventoryPcReportState2());
                break;
            case 93:
                value = String.format(Locale.US, "%d", settings.getInventoryAntennaPortReportState2());
                break;
            case 94:
                value = String.format(Locale.US, "%d", settings.getInventoryEpcFilterState2());
                break;
            case 95:
                value = String.format(Locale.US, "%d", settings.getInventoryMode2());
                break;
        }

        return value;
    }

    public int getOemSetting(int setting) {
        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "indyGetOemSetting");

        if (!isConnected()) return -7;

        setState2(11);
        commandBuffer.resetValues();
        commandBuffer.setRFCommand2(setting);

        int result;
        switch (setting) {
            case 70:
                result = indyReadOemRegister2(0x8C);
                break;
            case 71:
                result = indyReadOemRegister2(0xAC);
                break;
            case 72:
                result = indyReadOemRegister2(0xA4);
                break;
            case 73:
                result = indyReadOemRegister2(0x9D);
                break;
            case 74:
                result = indyReadOemRegister2(0x9F);
                break;
            case 75:
                result = indyReadOemRegister2(0x87);
                break;
            case 76:
                result = indyReadOemRegister2(0x88);
                break;
            // Unknown settings return -1 before any register read, the same value used when a read
            // fails.
            default:
                return -1;
        }

        if (result <= 0) return -1;

        startResponseThread(0L);

        LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "end indyGetOemSetting");

        // The register value comes back as a string from the response thread. A missing reply maps
        // to -1.
        if (getResultString() == null) return -1;

        if (setting == 74) {
            LogUtil.log(Log.DEBUG, true, "ProtocolImpinj", "DRM mode: " + settings.isSecureEnabled() + "(" + String.format(Locale.US, "0x%08x", ArrayUtil.toInt(getResultString())) + ")");
            // For this setting the returned value comes from settings.isSecureEnabled(), not from
            // the register just read. The read value appears only in the log.
            return (settings.isSecureEnabled() ? 1 : 0);
        } else {
            return ArrayUtil.toInt(getResultString());
        }
    }
}
