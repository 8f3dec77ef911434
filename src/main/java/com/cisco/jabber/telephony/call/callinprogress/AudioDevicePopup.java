/*
 * Shows a modal drop-down list of audio routes (phone or wired headset, speaker, Bluetooth) and
 * reports the route the user taps to a DeviceSelectListener. The constructor builds the popup and
 * its DeviceItem rows, which DeviceAdapter draws from the shared deviceItems list. Each
 * showDeviceMenu call either closes an open popup or brings the rows in line with the
 * AudioServiceManager and shows them, and then registers this object for audio callbacks. After
 * that, Bluetooth and wired-headset events rebuild the rows while the popup is in use. release
 * dismisses the popup and removes the registration, so it pairs with showDeviceMenu.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.widget.MAMListPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class AudioDevicePopup implements AudioServiceManager.AudioServiceListener{

    /**
     * One menu row: the route it selects, the label and icon it shows, whether it is checked, and
     * the CheckBox that getView last bound to it. Label and icon are mutable so refreshItems can
     * relabel the phone row as a headset in place.
     */
    public static class DeviceItem {
        public AudioServiceManager.AudioDevice device;

        @StringRes
        public int textResId;

        @DrawableRes
        public int  iconResId;
        public boolean selected;
        /**
         * Assigned only when getView binds the row, and replaced whenever a recycled row view is
         * reused for it.
         */
        public CheckBox checkBox;

        public DeviceItem(AudioServiceManager.AudioDevice device, int textResId, int iconResId) {
            this.device = device;
            this.textResId = textResId;
            this.iconResId = iconResId;
            this.selected = false;
        }
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(AudioServiceManager.AudioDevice device);
    }

    private final Context                     context;
    private final AudioServiceManager.ServiceType serviceType;
    /**
     * Rows in display order. The adapter reads positions straight from this list, and refreshItems
     * appends or removes the Bluetooth row, so a given position can mean different rows over time.
     */
    private final List<DeviceItem>            deviceItems = new ArrayList<>();
    private       ListPopupWindow popupWindow;
    private       DeviceSelectListener        listener;
    /**
     * Kept as fields so refreshItems can relabel the phone row and test whether the Bluetooth row
     * is in the list by identity.
     */
    private       DeviceItem                  phoneItem;
    private       DeviceItem                  bluetoothItem;
    private       DeviceAdapter               adapter;

    private final AudioServiceManager audioServiceManager;

    public AudioDevicePopup(Context context) {
        this(context, AudioServiceManager.ServiceType.PHONE_CALL);
    }

    public AudioDevicePopup(Context context, AudioServiceManager.ServiceType serviceType) {
        this.context = context;
        this.serviceType = serviceType;

        audioServiceManager = JcfServiceManager.getInstance().getAudioServiceManager();
        setupPopup();
    }

    /**
     * Compares each row's device with the service's current route by reference and checks only the
     * matching row. If no row matches, for example Bluetooth is current but its row has been
     * removed, no row is checked.
     */
    private void updateSelection() {
        AudioServiceManager.AudioDevice device = audioServiceManager.getCurrentAudioDevice();
        for (DeviceItem item : deviceItems) {
            item.selected = item.device == device;
        }
    }

    public class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceItems.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one and inflates the row layout
            // only otherwise.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_audio_device_switch, null);
            }

            DeviceItem deviceItem = deviceItems.get(position);
            ImageView iconDevice = convertView.findViewById(R.id.icon_device);
            TextView textDevice = convertView.findViewById(R.id.text_device);
            CheckBox checkBoxDevice = convertView.findViewById(R.id.checkbox_device);

            iconDevice.setImageResource(deviceItem.iconResId);
            textDevice.setText(context.getString(deviceItem.textResId));
            checkBoxDevice.setChecked(deviceItem.selected);
            checkBoxDevice.setContentDescription(context.getString(deviceItem.textResId));

            // Stores the bound CheckBox so the click handler can change the visible check marks
            // directly, without waiting for a redraw.
            deviceItem.checkBox = checkBoxDevice;
            return convertView;
        }
    }

    private void setupPopup() {
        // MAMListPopupWindow is the Intune MAM subclass of ListPopupWindow.
        popupWindow = new MAMListPopupWindow(context);
        adapter = new DeviceAdapter();
        // Modal, so the popup receives all touch and key input while it is open.
        popupWindow.setModal(true);
        popupWindow.setWidth(context.getResources().getDimensionPixelSize(R.dimen.audio_device_menu_width));

        addDeviceItems();

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match deviceItems indices because the adapter reads the same list.
                // Every row is visited so the tapped one becomes the only checked row. The
                // listener hears only the tapped device; with no listener set, the check marks
                // still change but nothing is reported.
                for (int i = 0; i < deviceItems.size(); i++) {
                    DeviceItem deviceItem = deviceItems.get(i);
                    if (position == i) {
                        deviceItem.checkBox.setChecked(true);
                        deviceItem.selected = true;
                        if (listener != null) {
                            Logger.debug(Logger.LoggerModule.TELEPHONY,
                                AudioDevicePopup.this,
                                "onItemClick",
                                "print devices %s",
                                deviceItem.device);
                            listener.onDeviceSelected(deviceItem.device);
                        }
                    } else {
                        deviceItem.selected = false;
                        deviceItem.checkBox.setChecked(false);
                    }
                }
                // Closes after every tap, including a tap on the row that was already checked.
                popupWindow.dismiss();
            }
        });
        popupWindow.setAdapter(adapter);
    }

    private void addDeviceItems() {
        phoneItem = new DeviceItem(
            AudioServiceManager.AudioDevice.PHONE_OR_HEADSET,
            R.string.call_progress_phone,
            R.drawable.ic_audio_phone);

        DeviceItem speakerItem =
            new DeviceItem(
                AudioServiceManager.AudioDevice.SPEAKER,
                R.string.call_progress_speaker,
                R.drawable.ic_audio_speaker);

        bluetoothItem =
            new DeviceItem(
                AudioServiceManager.AudioDevice.BLUETOOTH_HEADSET,
                R.string.call_progress_bluetooth,
                R.drawable.ic_audio_bluetooth
            );

        // Phone starts checked until refreshItems syncs the rows with the service's current route.
        phoneItem.selected = true;
        deviceItems.add(phoneItem);
        deviceItems.add(speakerItem);
        // Bluetooth starts in the list; refreshItems drops it before the popup is first shown if
        // no Bluetooth device is connected.
        deviceItems.add(bluetoothItem);
    }

    private boolean isBluetoothConnected() {
        return audioServiceManager.isBluetoothConnected();
    }

    /**
     * Relabels the phone row as headset while a wired headset is attached, then adds or drops the
     * Bluetooth row at the end of the list. It recomputes the check marks last and notifies the
     * adapter so visible rows redraw. The contains checks keep the Bluetooth row from appearing
     * twice.
     */
    private void refreshItems() {
        boolean isHeadsetConnected = audioServiceManager.isWiredHeadsetConnected();

        if (isHeadsetConnected) {
            phoneItem.iconResId = R.drawable.ic_audio_headset;
            phoneItem.textResId = R.string.call_progress_headset;
        } else {
            phoneItem.iconResId = R.drawable.ic_audio_phone;
            phoneItem.textResId = R.string.call_progress_phone;
        }

        if (isBluetoothConnected()) {
            if (!deviceItems.contains(bluetoothItem)) {
                deviceItems.add(bluetoothItem);
            }
        } else {
            if (deviceItems.contains(bluetoothItem)) {
                deviceItems.remove(bluetoothItem);
            }
        }

        updateSelection();

        adapter.notifyDataSetChanged();
    }

    /**
     * Route changes are not handled here; the check marks are recomputed only on Bluetooth or
     * wired-headset events and on each showDeviceMenu.
     */
    @Override
    public void onAudioDeviceChanged(AudioServiceManager.AudioDevice device) {

    }

    @Override
    public void onHeadsetStateChanged(boolean connected) {
    }

    /**
     * Both connection events rebuild the rows, so a popup left open follows devices as they are
     * plugged in or paired.
     */
    @Override
    public void onBluetoothStateChanged(boolean connected) {
        refreshItems();
    }

    @Override
    public void onWiredHeadsetChanged(boolean connected) {
        refreshItems();
    }

    public void release() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        audioServiceManager.removeListener(this);
    }

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Acts as a toggle on the anchor: an open popup is closed, and a closed one is refreshed,
     * anchored and shown.
     */
    public void showDeviceMenu(View anchor) {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                refreshItems();
                popupWindow.setAnchorView(anchor);
                popupWindow.show();
            }
        }
        // Registration runs on every call, including calls that only close the popup; release
        // removes it.
        audioServiceManager.addListener(this);
    }
}
