// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class QuoteInfoVector {
    private final List<QuoteInfo> items = new ArrayList<>();

    public QuoteInfoVector() {
    }

    QuoteInfoVector(List<? extends QuoteInfo> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public QuoteInfo get(int i) {
        return items.get(i);
    }

    public void add(QuoteInfo x) {
        items.add(x);
    }

    List<QuoteInfo> asList() {
        return items;
    }
}
