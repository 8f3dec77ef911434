/*
 * Shared base for contact list screens. onCreate fetches the photo, buddy-list and contact-config
 * delegates from the service manager. From onStart to onStop the fragment is their listener and
 * watches the adapter to show or hide the empty view. Subclasses must set recyclerView with an
 * adapter before onStart, and their layout must contain R.id.empty_view. The list callbacks here
 * only log; subclasses override them and call super.
 */
package app.contacts.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;
import app.presence2.SubscriptionRequestListener;

import com.cisco.jabber.service.contact.delegate.ContactListListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

public abstract class ContactListFragmentBase extends BaseFragment implements ContactPhotoListener, ContactListListener, SubscriptionRequestListener {

    protected RecyclerView recyclerView;
    protected View emptyView;
    /**
     * Each onStart registers a new observer and onStop removes it, so across paired calls the
     * adapter holds one observer from this class at a time.
     */
    protected RecyclerView.AdapterDataObserver adapterDataObserver;

    protected ContactPhotoManager contactDelegate;
    protected ContactConfigDelegate configDelegate;
    protected BuddyListContactDelegate buddyListDelegate;

    /**
     * Subscription callbacks are accepted and ignored by default.
     */
    @Override
    public void onSubscriptionRequested(final Contact contact) {}
    @Override
    public void onRequestResolved(final Contact contact) {}
    @Override
    public void onPendingCountChanged(final int pendingCount) {}

    @Override
    public void onContactListLoaded() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onContactListLoaded", null);
    }

    @Override
    public void onGroupListChanged() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onGroupListChanged", null);
    }

    @Override
    public void onContactListChanged() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onContactListChanged", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onCreate", null);
        super.onCreate(savedInstanceState);

        // Fetched once per onCreate. onStart and onStop use all three delegates, so nothing here
        // may run before onCreate.
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        configDelegate = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onStart", null);
        super.onStart();
        // The photo listener is added only if photos are visible at start, while onStop removes it
        // either way.
        if (configDelegate.isPhotoVisible()) {
            contactDelegate.addPhotoListener(this);
        }
        buddyListDelegate.addContactListListener(this);
        // Each handled event recomputes emptiness from the adapter's total count. For example, a
        // removal that leaves 0 items makes the empty view visible. Range-changed and moved events
        // are not overridden and leave it as it is.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                ViewUtils.setVisibleOrGone(emptyView, recyclerView.getAdapter().getItemCount() == 0);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                ViewUtils.setVisibleOrGone(emptyView, recyclerView.getAdapter().getItemCount() == 0);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                ViewUtils.setVisibleOrGone(emptyView, recyclerView.getAdapter().getItemCount() == 0);
            }
        };
        // The adapter must be set by now, or getAdapter() returns null and this call throws.
        recyclerView.getAdapter().registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void onStop() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onStop", null);
        // Unregisters before super.onStop, the reverse of onStart, which registers after
        // super.onStart.
        recyclerView.getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        contactDelegate.removePhotoListener(this);
        buddyListDelegate.removeContactListListener(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assigned after the view is created, so it exists before the observer registered in
        // onStart can show or hide it.
        emptyView = ViewUtils.requireViewByIdOrThrow(view, R.id.empty_view);
    }
}
