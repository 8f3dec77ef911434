package com.cisco.jabber.widget.indexlist;

import java.util.ArrayList;

/**
 * A generic list of data indexed by a string key. <br>
 * Items sort by their sortKey in ascending order. <br>
 * Keys starting with an English letter go first, other keys go last. <br>
 */
public class IndexList<T> extends ArrayList<IndexItem<T>> {

  private static final long serialVersionUID = 268121091294204791L;

  public void addItem(T value, String sortKey) {
    add(new IndexListEntry(value, sortKey));
  }

  /**
   * The label, not the sort key, is what the filter matches against.
   */
  public void addItemWithLabel(T value, String sortKey, String label) {
    add(new IndexListEntry(value, sortKey, label));
  }

  private class IndexListEntry extends IndexItem<T> {

    IndexListEntry(T value, String sortKey) {
      super(value, sortKey);
    }

    IndexListEntry(T value, String sortKey, String label) {
      super(value, sortKey, label);
    }
  }
}
