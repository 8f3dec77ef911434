/*
 * Lets the user type or pick a directory group name and add it through the AdAddDelegate. The
 * fragment registers a listener with the delegate in onCreate and removes it in onDestroy. The
 * done action sends the search box text to addDirectoryGroup, and the delegate's onStart,
 * onSuccess and onFailure callbacks drive a loading dialog, a toast or a failure dialog. The
 * search area is a SearchView child fragment plus a result fragment in the place_holder slot,
 * chosen by whether predictive search is supported. Text changes re-check the done button and, in
 * predictive mode, are forwarded to that result fragment.
 */
package com.cisco.jabber.contact.ad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.AdAddDelegate;
import com.cisco.jabber.system.widgets.SearchView;
import com.cisco.jabber.utils.ChatUtils;

import app.ads.AdUdsFragment;
import app.startup.BaseFragment;
import app.startup.DialogUtils;
import app.startup.ToastHelper;

public class AdAddFragment extends BaseFragment implements AdSearchFragment.OnGroupSelectedListener
{
    private SearchView searchView;
    private AdAddDelegate delegate;
    private View doneActionView;
    /**
     * Receives the outcome of an add request. Its single dialog field holds whichever dialog is
     * up, loading or failure, so each callback dismisses the old one before showing the next.
     */
    private final AdAddDelegate.AddDirectoryListener delegateListener = new AdAddDelegate.AddDirectoryListener()
    {
        private Dialog dialog;

        // Nulling the field after dismissal turns a second call into a no-op.
        private void dismissDialog()
        {
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
        }

        // Maps a failure reason to its message. LIMIT_EXCEEDED fills in the directory group limit
        // from the contact delegate, and any reason outside the four cases yields null.
        private String getFailureMessage(AdAddDelegate.FailReason failReason)
        {
            switch (failReason)
            {
                case NOT_EXIST:
                    return getString(R.string.ad_add_failure_not_exist);

                case ALREADY_EXIST:
                    return getString(R.string.ad_add_failure_already_exist);

                case LIMIT_EXCEEDED:
                    return getString(R.string.ad_add_failure_limit_exceeded, JcfServiceManager.getInstance().getContactManager().getContactDelegate().getDirectoryGroupLimit());

                case SERVER_DISCONNECTED:
                    return getString(R.string.ad_add_failure_server_disconnected);
            }
            return null;
        }

        private void showFailureDialog(String message)
        {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.ad_add_failure_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dismissDialog();
                        }
                    }).show();
        }

        @Override
        public void onFailure(AdAddDelegate.FailReason failReason)
        {
            // Removes the loading dialog shown by onStart before the failure dialog takes over the
            // field.
            dismissDialog();
            showFailureDialog(getFailureMessage(failReason));
        }

        @Override
        public void onStart()
        {
            dialog = DialogUtils.showLoadingDialog(getActivity(), R.string.ad_add_start);
        }

        @Override
        public void onSuccess()
        {
            dismissDialog();
            ToastHelper.makeErrorToastFromResource(getActivity(), R.string.ad_add_success, Toast.LENGTH_LONG).show();
            // Closing the host activity ends the add flow once the group is added.
            getActivity().finish();
        }
    };

    private CharSequence getSearchText()
    {
        return searchView == null ? null : searchView.getQuery();
    }

    @Override
    public void onGroupSelected(String item)
    {
        searchView.setQuerySilently(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.ad_add_title);
        delegate = JcfServiceManager.getInstance().getContactManager().getAdAddDelegate();
        // Balanced by the unregister in onDestroy; without it the delegate would keep a reference
        // to this fragment's listener.
        delegate.notifier.registerObserver(delegateListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.done, menu);
        // Kept so onPrepareOptionsMenu can enable or disable it. The click is handled on the
        // action view itself.
        doneActionView = menu.findItem(R.id.menu_done).getActionView();
        doneActionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the check reports no connection, no request is sent.
                if (ChatUtils.checkNotConnectedAndToast(getActivity())) {
                    return;
                }

                delegate.addDirectoryGroup(searchView.getQuery());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_ad_add, container, false);
    }

    @Override
    public void onDestroy()
    {
        delegate.notifier.unregisterObserver(delegateListener);
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Done is enabled only for non-empty text, and null from a missing searchView counts as
        // empty. This relies on doneActionView having been set by onCreateOptionsMenu.
        doneActionView.setEnabled(!TextUtils.isEmpty(getSearchText()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        final boolean predictiveSearch = JcfServiceManager.getInstance().getContactManager().getSearchDelegate().isPredictiveSearchSupported();
        // On recreation the child fragment manager restores the result fragment itself, so adding
        // it only on a fresh start avoids a duplicate.
        if (savedInstanceState == null)
        {
            // Predictive search uses AdSearchFragment, whose OnGroupSelectedListener this fragment
            // implements; otherwise AdUdsFragment is used.
            getChildFragmentManager().beginTransaction().replace(R.id.place_holder,
                    predictiveSearch ? new AdSearchFragment() : new AdUdsFragment()).commit();
        }

        searchView = (SearchView) getChildFragmentManager().findFragmentById(R.id.search_view);
        searchView.setTextChangeListener(new SearchView.TextChangeListener()
        {
            @Override
            public void onQueryChanged(CharSequence query)
            {
                // The menu is invalidated so the done button's enabled state follows the new text.
                invalidateMenu();
                // The place_holder fragment is cast to TextChangeListener only in predictive mode,
                // so AdUdsFragment is never cast.
                if (predictiveSearch)
                {
                    ((SearchView.TextChangeListener) getChildFragmentManager().findFragmentById(R.id.place_holder)).onQueryChanged(query);
                }
            }
        });
    }
}
