package com.jaldetor.lib.barcode.vendor.honeywell;

public enum HoneywellCommand {
    Menu(new char[]{}),
    TriggerActivate(new char[]{}),
    TriggerDeactivate(new char[]{}),
    ;

    private final String command;

    HoneywellCommand(char[] cmd) {
        command = new String(cmd);
    }

    public String getCommand() {
        return command;
    }
}
