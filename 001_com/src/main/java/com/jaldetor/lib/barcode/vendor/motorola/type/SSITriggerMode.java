/*
 * Maps trigger modes to byte codes and labels. valueOf(byte) resolves a code, and toString returns
 * the label.
 */
package com.jaldetor.lib.barcode.vendor.motorola.type;

public enum SSITriggerMode{
    Level(0x00, "Level"),
    Pulse(0x02, "Pulse"),
    Continuous(0x04, "Continuous"),
    Presentation(0x07, "Presentation(Blinking)"), 
    Host(0x08, "Host"),
    AutoAim(0x09, "Auto Aim"),
    ;
    
    private final byte code;
    private final String label;
    
    SSITriggerMode(int code, String label){
        this.code = (byte)code;
        this.label = label;
    }

    public byte getCode(){
        return this.code;
    }
    
    @Override
    public String toString() {
        return this.label;
    }
    
    /**
     * The codes are sparse (0x00, 0x02, 0x04, then 0x07 to 0x09). Gaps such as 0x01 or 0x03 fall
     * back to Level (0x00).
     */
    public static SSITriggerMode valueOf(byte code) {
        for (SSITriggerMode type : SSITriggerMode.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Level;
    }
    
}
