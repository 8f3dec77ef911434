/*
 * Hosts a contact's profile and, on request, its editor, both in one container. start and
 * startForCurrentContact launch the activity with the contact key in contact_2_profile, and
 * onMAMCreate shows a ProfileFragment for that key. openEditor puts an EditProfileFragment in its
 * place on the back stack, and the key survives recreation through saved state. Back, up and
 * toolbar back all go through onBackPressed, which finishes from the profile and otherwise asks
 * the editor to close itself.
 */
package com.cisco.jabber.contact.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import app.startup.HalfDisplayActivity;

public class ProfileActivity extends HalfDisplayActivity implements ToolbarFragment.BackListener {
    private String contactUri;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing ProfileActivity in the task
     * instead of stacking another one on top.
     */
    public static void start(Activity activity, Contact contact, View v) {
        String contactKey = ContactUtils.getContactKey(contact);
        Intent i = new Intent(activity, ProfileActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("contact_2_profile", contactKey);
        ContextCompat.startActivity(activity, i, null);
    }

    public static void startForCurrentContact(Activity activity, View v) {
        Contact c = ContactUtils.getCurrentContact();
        start(activity, c, v);
    }

    @Override
    public void onBackPressed() {
        // Each fragment type gets its own back handling; with any other fragment in the container,
        // back does nothing.
        if (getSupportFragmentManager().findFragmentById(R.id.profile_container) instanceof ProfileFragment)
            supportFinishAfterTransition();
        else if (getSupportFragmentManager().findFragmentById(R.id.profile_container) instanceof EditProfileFragment)
            ((EditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.profile_container)).closeEditor();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        if (savedInstanceState == null) {
            // The key comes from the intent only on first creation; on recreation it is read from
            // saved state, and the fragment manager restores the fragment.
            contactUri = getIntent().getStringExtra("contact_2_profile");
            ProfileFragment profileFragment = ProfileFragment.newInstance(contactUri);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.profile_container, profileFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            contactUri = savedInstanceState.getString("fragment_identity");
        }
    }

    @Override
    public void onMAMSaveInstanceState(@NonNull Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        // Saved under fragment_identity and read back in onMAMCreate, so openEditor still has the
        // key after recreation.
        outState.putString("fragment_identity", contactUri);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // When the activity was launched with cross_launch set, the home screen is opened after
        // the back handling.
        if (getIntent().getBooleanExtra("cross_launch", false))
            Navigator.showHome(this);
        return true;
    }

    @Override
    public void onBack(Fragment fragment) {
        onBackPressed();
    }

    public void openEditor() {
        // The editor goes on the back stack under the name editing_fragment, taking the profile's
        // place in the same container.
        EditProfileFragment editFragment = EditProfileFragment.newInstance(contactUri);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.profile_container, editFragment);
        fragmentTransaction.addToBackStack("editing_fragment");
        fragmentTransaction.commit();
    }
}
