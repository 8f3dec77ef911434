// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class FileSearchResultVector {
    private final List<FileSearchResult> items = new ArrayList<>();

    public FileSearchResultVector() {
    }

    FileSearchResultVector(List<? extends FileSearchResult> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public FileSearchResult get(int i) {
        return items.get(i);
    }

    public void add(FileSearchResult x) {
        items.add(x);
    }

    List<FileSearchResult> asList() {
        return items;
    }
}
