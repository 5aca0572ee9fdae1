/*
 * Both public methods share toList and differ only in the query character appended after each tag.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.param;

/**
 * Builds the query part of a Honeywell menu command: each tag followed by '?' (current value) or
 * '*' (range), joined by ';'. The caller appends the storage character. Tags the N3600 lacks are
 * left out for that engine, as HoneywellParamValueList.getCommand does.
 */
public class HoneywellParamFormatter {

    public static String toQuestionList(HoneywellParamName[] names, HoneywellEngineType engineType) {
        return toList(names, engineType, '?');
    }

    public static String toStarList(HoneywellParamName[] names, HoneywellEngineType engineType) {
        return toList(names, engineType, '*');
    }

    private static String toList(HoneywellParamName[] names, HoneywellEngineType engineType, char query) {
        StringBuilder sb = new StringBuilder();

        for (HoneywellParamName name : names) {
            // Filtering happens only for N3600; any other engine type gets every tag.
            if (engineType == HoneywellEngineType.N3600 && !HoneywellParamValueList.supportedByN3600(name)) {
                continue;
            }

            // A separator goes only between entries: tags X and Y with '?' give "X?;Y?", and no
            // names, or all filtered, give an empty string.
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(name.getTag()).append(query);
        }

        return sb.toString();
    }
}
