/*
 * Shows the voicemail list under a filter header whose popup picks which child fragment fills
 * vm_content. While voicemail is not registered, that content is replaced by a status fragment.
 * onAttach fetches the services, onViewCreated builds the filter and content switcher, and onStart
 * registers listeners, refreshes from the server and syncs the connection UI. onStop removes the
 * listeners again. Voicemail read and delete events become navigate calls carrying the voicemail's
 * unique ID. The options menu either creates a voicemail or dials voicemail.
 */
package com.cisco.jabber.vvm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import app.startup.ToastHelper;
import app.ui.RecyclerItemCallback;
import app.voicemail.audio.VoicemailListener;
import app.voicemail.audio.VoicemailStatusFragment;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.utils.FragmentSwitcher;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.vvm.forward.VMActionActivity;
import com.microsoft.intune.mam.client.widget.MAMPopupWindow;

public class VMListFragment extends BaseFragment implements
        TelephonyFeatureSet.TelephonyStatusListener,
        VoicemailListManager.VoicemailListener, VoicemailListener,
        View.OnClickListener {

    /**
     * Fetched in onAttach and used from onStart, the menu and the voicemail callbacks.
     */
    private VoicemailFeatureSet vvmConnectionState;
    private VoicemailListManager voicemailService;
    private TelephonyFeatureSet featureSetManager;
    private LinearLayout filterContainer;
    private TextView filterText;
    private ImageView filterIndicator;
    private VMFilterAdapter filterAdapter;
    private FrameLayout vmContent;
    private FragmentSwitcher contentSwitcher;
    /**
     * Starts at INBOX. It is written to the saved state and read back in setupFilter, so the
     * chosen filter survives recreation.
     */
    private VMFilterAdapter.VMFilterItem currentFilter = VMFilterAdapter.VMFilterItem.INBOX;
    /**
     * Created once in setupFilter and reused; showFilterPopup gives it a new content view each
     * time it opens.
     */
    private PopupWindow filterPopup = null;

    /**
     * Checks run in order. Not connected gives the registration error toast. Connected but with
     * two or more calls, or when voicemail cannot be called, gives the max-calls toast. When
     * CallStateListener reports a call in progress, the native-call toast is shown. Only otherwise
     * is voicemail dialled.
     */
    private void callVoicemail() {
        TelephonyController telephonyController = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();

        boolean isConnected = telephonyController.isConnected();
        boolean hasLessThanTwoOngoingCalls = telephonyController.hasLessThanTwoOngoingCalls();
        boolean canCallVoicemail = telephonyController.canCallVoicemail();

        if (isConnected) {
            if (hasLessThanTwoOngoingCalls && canCallVoicemail) {
                if (CallStateListener.isInCall()) {
                    ToastHelper.makeWarningToastFromText(requireActivity(), requireActivity().getText(R.string.call_unable_to_make_call_native_active), android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    telephonyController.dialVoicemail();
                }
            } else {
                ToastHelper.makeWarningToastFromText(
                        requireActivity(),
                        requireActivity().getText(R.string.call_max_supported_calls_reached_msg),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastHelper.makeWarningToastFromText(
                    requireActivity(),
                    requireActivity().getText(R.string.call_unable_to_make_call_service_error_registered),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null voicemail yields null arguments, which VMListActivity.onNavigate treats as going
     * back.
     */
    private Bundle createArguments(Voicemail voicemail) {
        if (voicemail != null) {
            Bundle bundle = new Bundle();
            bundle.putString("VM_UniqueIdentifier", voicemail.getUniqueIdentifier());
            return bundle;
        }

        return null;
    }

    /**
     * Reselecting the current filter does not switch or rebuild the content.
     */
    private void applyFilter(VMFilterAdapter.VMFilterItem item) {
        if (currentFilter != item) {
            contentSwitcher.switchTo(item.getFragment());
            currentFilter = item;
        }
    }

    /**
     * The saved filter is restored before the label is set, so the label and content description
     * match the restored choice. The dismiss listener undoes the 180-degree indicator rotation set
     * by showFilterPopup.
     */
    private void setupFilter(View parent, @Nullable Bundle savedInstanceState) {
        filterIndicator = (ImageView) ViewUtils.requireViewByIdOrThrow(parent, R.id.filter_indicator);
        filterContainer = (LinearLayout) ViewUtils.requireViewByIdOrThrow(parent, R.id.filter_container_layout);
        filterContainer.setOnClickListener(this);
        filterText = (TextView) ViewUtils.requireViewByIdOrThrow(parent, R.id.filter_text_view);

        if (savedInstanceState != null) {
            currentFilter = (VMFilterAdapter.VMFilterItem) savedInstanceState.getSerializable("saved_current_filter");
        }

        filterText.setText(getResources().getString(currentFilter.getStringResId()));
        filterText.setContentDescription(String.format("%s %s, %s",
                getResources().getString(currentFilter.getStringResId()),
                getResources().getString(R.string.voicemail),
                getResources().getString(R.string.vvm_filter_acc)));
        AccessibilityUtils.setHeading(filterText);

        filterPopup = new MAMPopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterIndicator.setRotation(0);
            }
        });
        filterAdapter = new VMFilterAdapter(new RecyclerItemCallback<VMFilterAdapter.VMFilterItem>() {
            @Override
            public void onItemAction(RecyclerView recyclerView, RecyclerView.ViewHolder holder, VMFilterAdapter.VMFilterItem item) {
                // getResources needs an attached fragment, so selections arriving after detach are
                // ignored.
                if (isAdded()) {
                    filterText.setText(getResources().getString(item.getStringResId()));
                    // Runs before the content description is rebuilt, because that description
                    // reads currentFilter rather than the selected item.
                    applyFilter(item);
                    filterText.setContentDescription(String.format("%s %s, %s",
                            getResources().getString(currentFilter.getStringResId()),
                            getResources().getString(R.string.voicemail),
                            getResources().getString(R.string.vvm_filter_acc)));

                    filterPopup.dismiss();
                }
            }
        });
    }

    private void initServices() {
        JcfServiceManager jcfServices = JcfServiceManager.getInstance();
        vvmConnectionState = jcfServices.getSystemServiceManager().getVoicemailFeatureSet();
        voicemailService = jcfServices.getVoicemailServiceManager().getVoicemailListManager();
        featureSetManager = jcfServices.getSystemServiceManager().getTelephonyFeatureSet();
    }

    /**
     * The popup's width matches the filter header. It is focusable and outside-touchable so a tap
     * elsewhere dismisses it. The adapter is told the current filter before the list is shown.
     */
    private void showFilterPopup() {
        @SuppressLint("InflateParams")
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.teams_chat_filter_layout, null, false);
        filterPopup.setContentView(contentView);

        RecyclerView list = (RecyclerView) ViewUtils.requireViewByIdOrThrow(contentView, R.id.list);
        list.setAdapter(filterAdapter);

        filterPopup.setWidth(filterContainer.getWidth());
        filterPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        ColorDrawable backgroundDrawable = new ColorDrawable();
        backgroundDrawable.setColor(ResourceUtils.getColor(R.color.white));
        filterPopup.setBackgroundDrawable(backgroundDrawable);
        filterAdapter.setCurrentFilter(currentFilter);
        filterPopup.showAsDropDown(filterContainer);
        filterIndicator.setRotation(180F);
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * When not registered, the content and filter are hidden and a status fragment tagged
     * "connecting" is added once; the tag lookup prevents duplicates. When registered, visibility
     * is restored only if that status fragment is attached, so a registered fragment without one
     * keeps its current visibility.
     */
    private void updateConnectionState() {
        boolean isRegistered = vvmConnectionState.isRegisterSuccess();
        VoicemailStatusFragment plantronicsConnectedFragment = (VoicemailStatusFragment) getChildFragmentManager().findFragmentByTag("connecting");
        if (!isRegistered) {
            vmContent.setVisibility(View.GONE);
            filterContainer.setVisibility(View.GONE);
            if (plantronicsConnectedFragment == null) {
                plantronicsConnectedFragment = new VoicemailStatusFragment();
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.vvm_connected_container, plantronicsConnectedFragment, "connecting");
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
        if (isRegistered && plantronicsConnectedFragment != null && plantronicsConnectedFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(plantronicsConnectedFragment);
            fragmentTransaction.commitAllowingStateLoss();
            vmContent.setVisibility(View.VISIBLE);
            filterContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVoicemailChanged() {

    }

    @Override
    public void onRegisterResult(boolean success, VoicemailError error) {
        updateConnectionState();
    }

    @Override
    public void onServiceStopped() {
        // filterPopup and filterAdapter are both created in setupFilter, so a non-null adapter
        // means the popup exists too. The list is only refreshed while the popup is showing.
        if (filterAdapter != null && filterPopup.isShowing()) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConversationsChanged() {

    }

    @Override
    public void onVoicemailRead(Voicemail voicemail) {
        // On tablets every read opens the detail. On other devices it opens only when
        // voicemailService does not report the voicemail as secondary.
        if (isTablet() || !voicemailService.isSecondary(voicemail)) {
            navigate(createArguments(voicemail), VMDetailFragment.class, VMDetailActivity.class);
        }
    }

    @Override
    public void onVoicemailDeleted(Voicemail voicemail) {
        // Only tablets navigate after a delete, passing the deleted voicemail's ID.
        if (isTablet()) {
            navigate(createArguments(voicemail), VMDetailFragment.class, VMDetailActivity.class);
        }
    }

    @Override
    public void notifyStatusChanged() {
        updateConnectionState();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Paired with onRefresh2, which hides the filter header.
        ViewUtils.setVisibleOrGone(filterContainer, true);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Services are fetched here so they exist before onStart and onCreateOptionsMenu use them.
        initServices();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filter_container_layout) {
            showFilterPopup();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.create_voicemail, menu);
        // Creating requires voicemail registration, and calling requires the softphone to be
        // enabled.
        menu.findItem(R.id.menu_create_vm).setEnabled(vvmConnectionState.isRegisterSuccess());
        menu.findItem(R.id.menu_call_vm).setEnabled(JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isSoftphoneEnabled());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vvm_fragment_messagelist_2, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_create_vm:
                VMActionActivity.launch(getActivity(), "", VmActionType.CREATE);
                break;
            case R.id.menu_call_vm:
                callVoicemail();
                Logger.log(Logger.LoggerModule.VVM, "VMListFragment", "onClick#CallVoicemail", "[Jabber].[UI_ACTION].[CLICK]");
                break;
        }

        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in setupFilter.
        outState.putSerializable("saved_current_filter", currentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop. Events missed while stopped are covered
        // by the server refresh and the immediate connection-state update.
        featureSetManager.addStatusListener(this);
        voicemailService.addListener(this);
        voicemailService.refreshFromServer();
        updateConnectionState();
    }

    @Override
    public void onStop() {
        super.onStop();
        featureSetManager.removeStatusListener(this);
        voicemailService.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before switchTo below, because setupFilter restores currentFilter. vmContent is
        // assigned here, before onStart's updateConnectionState uses it.
        setupFilter(view, savedInstanceState);

        vmContent = (FrameLayout) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_content);
        contentSwitcher = new FragmentSwitcher(requireActivity(), getChildFragmentManager(),
                R.id.vm_content);
        contentSwitcher.switchTo(currentFilter.getFragment());
    }

    @Override
    public void onRefresh2() {
        super.onRefresh2();
        ViewUtils.setVisibleOrGone(filterContainer, false);
    }

    /**
     * Action kinds passed to VMActionActivity.launch; this fragment passes only CREATE.
     */
    public enum VmActionType {
        CREATE,
        FORWARD,
        REPLY,
        REPLY_ALL
    }
}
