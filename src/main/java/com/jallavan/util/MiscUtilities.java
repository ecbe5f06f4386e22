/*
 * Static helpers for arrays and version strings: linear search by equals, turning a dotted version
 * into one number, building text for object, int and float arrays, and reversing part of an array
 * in place.
 */
package com.jallavan.util;

import java.util.StringTokenizer;

public final class MiscUtilities {

    /**
     * Calls each element's own equals with obj and returns at the first match.
     */
    public static final boolean contains(Object[] arr, Object obj) {
        boolean contains = false;
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i].equals(obj)) {
                return true;
            }
        }
        return contains;
    }

    /**
     * Joins the first three dot-separated parts, padding missing ones with 0, before parsing:
     * "1.2" becomes "120" and so 120, "1.10.3" gives 1103, and parts past the third are ignored.
     * Text that doesn't parse yields -1, with a stack trace printed only when
     * com.jallavan.Runtime.DEBUG is set.
     */
    public static final int getVersionNumber(String v) {
        StringTokenizer st = new StringTokenizer(v, ".");
        String version = "";
        for (int i = 0; i < 3; i++) {
            if (st.hasMoreTokens()) {
                version += st.nextToken();
            } else {
                version += '0';
            }
        }
        int vNum = -1;
        try {
            vNum = Integer.parseInt(version);
        } catch (NumberFormatException ex) {
            if (com.jallavan.Runtime.DEBUG) {
                ex.printStackTrace();
            }
        }
        return vNum;
    }

    public static final String arrayToString(Object[] arr) {
        if (arr == null) {
            return "{null object array}";
        }

        // Starts from the array's own identity string, then lists each element, writing null for
        // null entries, and drops the last comma before the closing brace.
        StringBuffer sb = new StringBuffer(arr.toString());
        sb.append(": {");
        for (int i = 0, len = arr.length; i < len; i++) {

            sb.append(arr[i] == null ? "null" : arr[i].toString());
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }

    public static final String arrayToString(int[] arr) {
        if (arr == null) {
            return "{null int array}";
        }

        StringBuffer sb = new StringBuffer("int array: ");
        for (int i = 0, len = arr.length; i < len; i++) {
            sb.append(arr[i]);
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static final String arrayToString(float[] arr) {
        if (arr == null) {
            return "{null float array}";
        }

        StringBuffer sb = new StringBuffer("float array: ");
        for (int i = 0, len = arr.length; i < len; i++) {
            sb.append(arr[i]);
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static final void reverseArray(Object[] arr) {
        reverseArray(arr, 0, arr.length);
    }

    public static final void reverseArray(Object[] arr, int start, int end) {
        // Swaps pairs from both ends of [start, end) toward mid: with start 0 and end 5, indices 0
        // and 4, then 1 and 3, are swapped and index 2 stays.
        for (int i = start, o = end - 1, mid = (start + end) / 2; i < mid; i++, o--) {
            Object temp = arr[i];
            arr[i] = arr[o];
            arr[o] = temp;
        }
    }

    /**
     * No instances can be made; every member is static.
     */
    private MiscUtilities() {
    }
}
