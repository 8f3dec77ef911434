// Stand-in for the fast-scroll library's FastScroller: only its section-text interface, under the decompiler names the adapter implements.
package com.l4digital.fastscroll;

public class FastScroller {
    /**
     * Gives the text shown for the section of an adapter position.
     */
    public interface g_2 {
        String a(int position);
    }
}
