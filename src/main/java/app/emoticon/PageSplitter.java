/*
 * Lays the pages of several groups end to end in one position space, where groupSizes holds each
 * group's page count. A global page position is mapped to its group and to its index in that
 * group, and back again. subPage and pageCountFor are static helpers that slice a list into
 * fixed-size pages.
 */
package app.emoticon;

import java.util.List;

/**
 * Maps adapter positions to groups of pages.
 */
public final class PageSplitter {

    /**
     * total page count over all groups
     */
    private int totalCount;

    /**
     * group total page counts
     */
    private int[] groupSizes;

    private int groupCount;

    /**
     * Set group sizes
     * @param groupSizes
     */
    public PageSplitter(int[] groupSizes) {

        this.groupCount = groupSizes.length;
        this.groupSizes = groupSizes;
        this.totalCount = sumSizes(groupSizes);
    }

    private int sumSizes(int[] groupSizes) {

        int count = 0;
        for(int size : groupSizes) {
            count += size;
        }
        return count;
    }

    /**
     * Returns the items on the given page, or null past the last page.
     */
    public static <E> List<E> subPage(List<E> items, int pageNum, int pageSize) {

        List<E> result = null;
        // With 20 items and pageSize 8, intervals is 2: pages 0 and 1 hold 8 items each, page 2
        // holds items 16 to 19, and page 3 or later yields null.
        int intervals = items.size() / pageSize;
        int offset = pageNum * pageSize;
        if(pageNum < intervals) {
            result = items.subList(offset, offset + pageSize);
        } else if(pageNum == intervals) {
            result = items.subList(offset, items.size());
        }
        return result;
    }

    public static int pageCountFor(int items, int pageSize) {
        int count = 0;
        if (items > 0 && pageSize > 0) {
            // Ceiling division: 20 items at 8 per page give 2, plus 1 for the remainder. Zero or
            // negative inputs give 0 pages.
            count = items / pageSize;
            if (items % pageSize > 0) {
                count += 1;
            }
        }
        return count;
    }

    public int getTotalCount() {

        return totalCount;
    }

    public int groupOf(int position) {

        // With sizes {3, 2, 4}, position 4 is not below 3 but is below 5, so it falls in group 1.
        // Positions at or past the total return group 0.
        int total = 0;
        for(int i=0; i<groupSizes.length; i++) {
            total += groupSizes[i];
            if(position < total) {
                return i;
            }
        }
        return 0;
    }

    public int groupSize(int position) {
        return groupSizes[position];
    }

    public int indexInGroup(int position) {

        int start = groupStart(groupOf(position));
        return position - start;
    }

    public int groupSizeAt(int position) {
        int group = groupOf(position);
        return groupSize(group);
    }

    public int positionOf(int group, int indexInGroup) {
        int offset = 0;
        for(int i=0; i < group; i++) {
            offset += groupSizes[i];
        }
        // An index outside the group's range, including a negative one, falls back to the group's
        // first position.
        if(indexInGroup > 0 && indexInGroup < groupSizes[group]) {
            return offset + indexInGroup;
        } else {
            return offset;
        }
    }

    public int groupStart(int group) {
        return positionOf(group, 0);
    }
}
