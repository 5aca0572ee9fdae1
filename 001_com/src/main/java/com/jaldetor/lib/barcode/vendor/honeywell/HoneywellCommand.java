package com.jaldetor.lib.barcode.vendor.honeywell;

public enum HoneywellCommand {
    Menu(new char[]{0x16, 'M', 0x0d}),            // SYN M CR
    TriggerActivate(new char[]{0x16, 'T', 0x0d}),  // SYN T CR
    TriggerDeactivate(new char[]{0x16, 'U', 0x0d}),  // SYN U CR
    ;

    private final String command;

    HoneywellCommand(char[] cmd) {
        command = new String(cmd);
    }

    public String getCommand() {
        return command;
    }
}
