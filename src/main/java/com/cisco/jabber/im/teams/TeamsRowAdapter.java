package com.cisco.jabber.im.teams;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.mode.ContactChangeListener;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import app.selection.SingleSelectAdapter;

/**
 * What the Teams chat list's adapters share: their items as teams_bookmark_list_item rows, all redrawn
 * when a contact changes.
 */
class TeamsRowAdapter<VH extends RecyclerView.ViewHolder, T> extends SingleSelectAdapter<VH, T>
        implements ContactChangeListener {

    protected final List<T> items = new ArrayList<>();
    private final Function<View, VH> holderFactory;
    private final BiConsumer<VH, T> binder;

    protected TeamsRowAdapter(Function<View, VH> holderFactory, BiConsumer<VH, T> binder) {
        this.holderFactory = holderFactory;
        this.binder = binder;
    }

    protected void replaceItems(List<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onUriChanged(String uri) {
        notifyDataSetChanged();
    }

    @Override
    public void onContactUpdated(Contact contact) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holderFactory.apply(LayoutInflater.from(parent.getContext()).inflate(R.layout.teams_bookmark_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        binder.accept(holder, items.get(position));
    }
}
