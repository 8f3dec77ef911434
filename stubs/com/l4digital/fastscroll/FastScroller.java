// Stand-in for the fast-scroll library's FastScroller: only its SectionIndexer interface, which the adapter implements.
package com.l4digital.fastscroll;

public class FastScroller {
    /**
     * Gives the text shown for the section of an adapter position.
     */
    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
