/*
 * Mutable holder for an integer id, a short width and height, a label and an integer size, each
 * read and written through plain accessors. reset puts every field back to zero or null so one
 * instance can be reused.
 */
package com.jaldetor.lib.rfid.type;

public class ConfigParams {
    /**
     * Holds 64 characters, the longest mask that SelectionCriterias.makeCriteria accepts for a
     * bank other than FILE_TYPE.
     */
    public static String DEFAULT_MASK =
            "0000000000000000000000000000000000000000000000000000000000000000";

    private int id = 0;
    private short width = 0;
    private short height = 0;

    private String label = null;
    private int size = 0;

    public void reset() {
        id = 0;
        width = 0;
        height = 0;
        label = null;
        size = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getWidth() {
        return width;
    }

    public void setWidth(short width) {
        this.width = width;
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
