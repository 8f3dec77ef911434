/*
 * Pair of ints exposed as a TypedItem; every instance reports type 1, and both values are set only
 * in the constructor.
 */
package com.cisco.jabber.im.teams.mode;

public final class IntPairItem implements TypedItem {

    private int first;
    private int second;

    private final int type;

    public IntPairItem(int f, int s) {
        first = f;
        second = s;
        type = 1;
    }

    public final int getSecond() {
        return second;
    }

    public final int getFirst() {
        return first;
    }

    @Override
    public int getType() {
        return type;
    }
}
