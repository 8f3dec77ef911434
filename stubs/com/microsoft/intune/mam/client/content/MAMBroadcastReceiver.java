// Stand-in for the app-protection SDK's BroadcastReceiver base on an unmanaged device: onReceive runs the onMAMReceive hook.
package com.microsoft.intune.mam.client.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MAMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onMAMReceive(context, intent);
    }

    public abstract void onMAMReceive(Context context, Intent intent);
}
