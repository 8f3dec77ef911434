/*
 * An immutable record of one keyword match, with both ends inclusive.
 */
package app.ui.emoticons;

/**
 * One keyword found in a text by EmoticonTrie: where it starts, where it ends (inclusive) and
 * which keyword it is.
 */
public class EmoticonMatch {
    private final int start;
    private final int end;
    private final String keyword;

    public EmoticonMatch(int start, int end, String keyword) {
        this.start = start;
        // end is expected to be at least start, which size() relies on.
        this.end = end;
        this.keyword = keyword;
    }

    public int getStart() {
        return start;
    }

    /** Index of the last character of the match. */
    public int getEnd() {
        return end;
    }

    /** Number of characters matched. */
    public int size() {
        // Both ends count, so a match at 3..5 has size 3.
        return end - start + 1;
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public String toString() {
        // Example: start 3, end 5 and keyword "abc" give "3:5=abc".
        return start + ":" + end + "=" + keyword;
    }
}
