/*
 * Pairs a value with a label and a normalized sort key. The key is translated and upper-cased,
 * then prefixed with '#' unless it begins with A–Z, so compareTo sorts letter keys first and all
 * '#' keys after them.
 */
package com.cisco.jabber.widget.indexlist;

import androidx.annotation.NonNull;

import com.cisco.jabber.utils.JabberUtils;

import java.util.Locale;

/**
 * An index entry for IndexList
 */
public class IndexItem<T> implements Comparable<IndexItem<T>> {

  final T value;
  final String sortKey;
  final String label;

  IndexItem(T value, String sortKey) {
    this(value, sortKey, "");
  }

  IndexItem(T value, String sortKey, String label) {
    super();
    this.value = value;
    if (sortKey == null) {
      sortKey = ""; // make sure sortKey is not null.
    }

    /*  Translation */
    sortKey = JabberUtils.translateForLocale(sortKey);

    sortKey = sortKey.toUpperCase(Locale.getDefault());

    char ch = '#';
    if (sortKey.length() > 0) {
      ch = sortKey.charAt(0);
    }

    // Only ASCII A–Z counts as a letter; digits, symbols and other scripts go to the '#' group.
    if (!(ch <= 'Z' && ch >= 'A')) {
      sortKey = '#' + sortKey; // so these items will be grouped under '#'
    }

    this.sortKey = sortKey;
    this.label = label;
  }

  @Override
  public int compareTo(@NonNull IndexItem<T> that) {
    // Keys starting with '#' sort after all letter keys and compare among themselves by string
    // order.
    if (this.sortKey.startsWith("#") && !that.sortKey.startsWith("#")) {
      return 1;
    } else if (!this.sortKey.startsWith("#") && that.sortKey.startsWith("#")) {
      return -1;
    } else {
      return this.sortKey.compareTo(that.sortKey);
    }
  }
}
