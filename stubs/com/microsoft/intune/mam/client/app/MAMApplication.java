// Stand-in for the app-protection SDK's Application base on an unmanaged device: onCreate runs the onMAMCreate hook.
package com.microsoft.intune.mam.client.app;

import android.app.Application;

public class MAMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        onMAMCreate();
    }

    public void onMAMCreate() {
    }
}
