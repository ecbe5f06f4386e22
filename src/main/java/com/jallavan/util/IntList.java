/*
 * Stores ints in a plain array that grows by doubling, with cursor as the count of live elements
 * and listLen as the array's current capacity. Indexed reads, writes and removals check indexes
 * against cursor, and searches and copies stop at cursor, so slots past the count are never
 * returned even when they still hold old values.
 */
package com.jallavan.util;

/**
 * A growable list of primitive ints.
 */
public final class IntList {
    private int[] list;
    /**
     * listLen mirrors list.length; cursor is both the number of elements in use and the next free
     * slot.
     */
    private int listLen, cursor;

    /**
     * Shrinks the array to exactly cursor elements.
     */
    public final void trim() {
        // After an empty list is trimmed its capacity is 0; the next add then reallocates to 10,
        // because reallocate turns a doubled 0 into 10.
        list = toArray();
        listLen = list.length;
    }

    public final void add(int val) {
        ensureCapacity();
        list[cursor++] = val;
    }

    public final void remove(int idx) {
        checkIndex(idx);
        // Shifts the cursor - idx - 1 elements after idx one place left: removing index 1 of 4
        // elements moves indices 2 and 3 to 1 and 2.
        System.arraycopy(list, idx + 1, list, idx, cursor - idx - 1);
        cursor--;
    }

    public final void addAll(int[] vals) {
        for (int i = 0, len = vals.length; i < len; i++) {
            add(vals[i]);
        }
    }

    public final int lastIndexOf(int val) {
        int idx = -1;
        for (int i = cursor - 1; i > -1; i--) {
            if (val == list[i]) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public final int indexOf(int val) {
        int idx = -1;
        for (int i = 0; i < cursor; i++) {
            if (val == list[i]) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public final boolean contains(int val) {
        boolean res = false;
        if (indexOf(val) > -1) {
            res = true;
        }
        return res;
    }

    public final void add(Integer val) {
        add(val.intValue());
    }

    public final int get(int idx) {
        checkIndex(idx);
        return list[idx];
    }

    public final void set(int idx, int val) {
        checkIndex(idx);
        list[idx] = val;
    }

    public final void clear() {
        // Resets only the count; the array and its capacity are kept for reuse.
        cursor = 0;
    }

    public final int size() {
        return cursor;
    }

    private final void checkIndex(int idx) {
        if (idx < 0 || idx >= cursor) {
            throw new IndexOutOfBoundsException("Bad index into IntList of size " + cursor + ": " + idx);
        }
    }

    private final void ensureCapacity() {
        // Grows only when full, so capacities go 10, 20, 40 and so on.
        if (cursor == listLen) {
            reallocate(listLen * 2);
        }
    }

    /**
     * A request of 0 becomes 10. A request smaller than the current capacity leaves the array as
     * it is; otherwise the contents are copied into the new array.
     */
    private final void reallocate(int cap) {
        cap = cap == 0 ? 10 : cap;
        if (list == null) {
            list = new int[cap];
        } else if (cap >= listLen) {
            int[] tmp = new int[cap];
            System.arraycopy(list, 0, tmp, 0, listLen);
            list = tmp;
        }
        listLen = list.length;
    }

    public final int[] toArray() {
        int[] tmp = new int[cursor];
        System.arraycopy(list, 0, tmp, 0, cursor);
        return tmp;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("  Values: ");
        for (int i = 0; i < cursor; i++) {
            buf.append(list[i]);
            buf.append(',');
        }
        buf.deleteCharAt(buf.length() - 1);
        buf.append('}');
        return buf.toString();
    }

    private final void initialize() {
        cursor = 0;
    }

    public IntList(int initSize) {
        initialize();
        reallocate(initSize);
        listLen = list.length;
    }

    public IntList() {
        this(10);
    }
}
