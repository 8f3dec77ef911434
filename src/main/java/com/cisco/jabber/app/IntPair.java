/*
 * Immutable pair of ints; the one-argument constructor sets second to zero.
 */
package com.cisco.jabber.app;

public class IntPair {
    public final int first;
    public final int second;

    public IntPair(int x, int y) {
      this.first = x;
      this.second = y;
    }

    public IntPair(int x) {
      this.first = x;
      this.second = 0;
    }

}
