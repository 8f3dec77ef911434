/*
 * Half-screen activity that hosts the contact request list; launch() starts it from any context.
 * When a running instance receives a new intent, it passes the intent to the hosted fragment, so a
 * launch from a notification can pull in pending requests.
 */
package com.cisco.jabber.contact.contactrequest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

public class ContactRequestActivity extends HalfDisplayActivity
{
    public static void launch(Context context)
    {
        Intent intent = new Intent(context, ContactRequestActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_contactrequest);
    }

    @Override
    public void onMAMNewIntent(Intent intent)
    {
        super.onMAMNewIntent(intent);
        ContactRequestFragment fragment = (ContactRequestFragment) getSupportFragmentManager().findFragmentById(R.id.contact_request);
        fragment.handleLaunchIntent(intent);
    }
}
