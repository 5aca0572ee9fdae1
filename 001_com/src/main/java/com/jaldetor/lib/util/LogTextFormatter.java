/*
 * Static helpers that render text for logs, either inline with control characters bracketed or as
 * a bracketed list of hex codes, both padded to two digits by padLeft.
 */
package com.jaldetor.lib.util;

/**
 * Text helpers for log lines.
 */
public final class LogTextFormatter {

    /**
     * The text with each control character written as &lt;XX&gt; (its hex code), e.g. "A\r" gives
     * "A&lt;0D&gt;". A null text gives "".
     */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Covers 0x00 to 0x1F and DEL. Every other character, non-ASCII ones included, is
            // copied unchanged.
            if (c < 0x20 || c == 0x7F) {
                sb.append('<').append(padLeft(Integer.toHexString(c).toUpperCase(), 2, '0')).append('>');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text's characters as hex codes in brackets, to follow the raw text in a log line, e.g.
     * "A\r" gives "[41 0D]".
     */
    public static String toLogText(String text) {
        if (text == null) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Characters above 0xFF give more than two digits, since padLeft never truncates; for
            // example, 0x20AC prints as 20AC.
            sb.append(padLeft(Integer.toHexString(text.charAt(i)).toUpperCase(), 2, '0'));
        }
        return sb.append(']').toString();
    }

    /**
     * The text brought to length characters with pad before it; a longer text is returned as it is.
     */
    public static String padLeft(String text, int length, char pad) {
        StringBuilder sb = new StringBuilder();
        // Runs zero times when the text already has length characters or more.
        for (int i = text.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(text).toString();
    }
}
