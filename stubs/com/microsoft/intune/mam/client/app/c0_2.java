// Stand-in for the app-protection SDK's plain Activity base (decompiler name c0_2) on an unmanaged device: onCreate and onNewIntent run the onMAM hooks.
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class c0_2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    public void onMAMNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
