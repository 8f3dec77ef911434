/*
 * A plain RecyclerView subclass with the three standard View constructors.
 */
package com.cisco.jabber.im.chat.preview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The page list of a document preview. Zooming is done by its ZoomListLayoutManager.
 */
public class ZoomRecyclerView extends RecyclerView {
    public ZoomRecyclerView(@NonNull Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one a layout inflater calls when the view is declared in XML.
     */
    public ZoomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
