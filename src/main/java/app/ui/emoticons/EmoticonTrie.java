/*
 * Builds a character trie of keywords once through Builder, then scans a text from each start
 * position. Each scan walks the trie as far as the characters allow and records every keyword node
 * it reaches. When the trie is built with configure(), the raw matches are sorted and trimmed
 * greedily so the kept matches never overlap.
 */
package app.ui.emoticons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds every occurrence of a set of keywords (emoticon shortcuts, dictionary words) in a text,
 * using a character trie built once by the Builder.
 */
public final class EmoticonTrie {

    private static final class Node {
        /**
         * One child per next character, so shared prefixes share nodes.
         */
        final Map<Character, Node> children = new HashMap<>();
        /**
         * Non-null only where a whole keyword ends.
         */
        String keyword;
    }

    private final Node root;
    private final boolean removeOverlaps;

    private EmoticonTrie(Node root, boolean removeOverlaps) {
        this.root = root;
        this.removeOverlaps = removeOverlaps;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * All matches, in order of their start. Without overlap removal, matches may overlap (a
     * shorter keyword inside a longer one is reported too). With it (Builder.configure()), the
     * longest match at the leftmost start wins and matches that overlap it are dropped.
     */
    public Collection<EmoticonMatch> parseText(CharSequence text) {
        List<EmoticonMatch> matches = new ArrayList<>();
        // A null text yields an empty list.
        if (text == null) {
            return matches;
        }
        for (int start = 0; start < text.length(); start++) {
            Node node = root;
            // Each start walks until the trie has no child for the next character.
            for (int i = start; i < text.length(); i++) {
                node = node.children.get(text.charAt(i));
                if (node == null) {
                    break;
                }
                // Every keyword ending on the path is recorded, so "ab" and "abc" both match at
                // the same start.
                if (node.keyword != null) {
                    matches.add(new EmoticonMatch(start, i, node.keyword));
                }
            }
        }
        if (!removeOverlaps) {
            return matches;
        }
        // Leftmost first, longest first at the same start.
        Collections.sort(matches, (a, b) -> a.getStart() != b.getStart()
                ? Integer.compare(a.getStart(), b.getStart())
                : Integer.compare(b.size(), a.size()));
        List<EmoticonMatch> kept = new ArrayList<>();
        int nextFree = 0;
        for (EmoticonMatch match : matches) {
            // Greedy pass: with "ab", "abc" and "bc" on "abc", abc at 0..2 is kept, nextFree
            // becomes 3, and ab and bc are dropped.
            if (match.getStart() >= nextFree) {
                kept.add(match);
                nextFree = match.getEnd() + 1;
            }
        }
        return kept;
    }

    /** Same as parseText. */
    public Collection<EmoticonMatch> findMatches(CharSequence text) {
        return parseText(text);
    }

    public static final class Builder {
        private final Node root = new Node();
        private boolean removeOverlaps;

        private Builder() {
        }

        /** Sets up the trie for emoticons: overlapping matches are resolved to the longest. */
        public Builder configure() {
            removeOverlaps = true;
            return this;
        }

        /** Empty and null keywords are ignored. */
        public Builder addKeyword(String keyword) {
            if (keyword == null || keyword.isEmpty()) {
                return this;
            }
            Node node = root;
            for (int i = 0; i < keyword.length(); i++) {
                node = node.children.computeIfAbsent(keyword.charAt(i), c -> new Node());
            }
            // Adding the same keyword twice just sets the same node again.
            node.keyword = keyword;
            return this;
        }

        public EmoticonTrie build() {
            // The trie uses the builder's own nodes, so keywords added later through the same
            // builder appear in it too.
            return new EmoticonTrie(root, removeOverlaps);
        }
    }
}
