package com.cisco.jabber.setting.developer;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.cisco.im.intune.R;

/**
 * Base class for developer preference handlers.
 */
 public abstract  class DevPreference
     implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

     /**
      * Return the attached activity
      */
     protected final Activity getActivity() {
         return mActivity;
     }

     /**
      * Return the attached fragment
      */
     protected final Fragment getFragment() {
         return mFragment;
     }

     /**
      * Return the preference setup by this handler
      */
     protected final Preference getPreference() {
         return mPreference;
     }

     /**
      * These are package-private so code in this package can assign them. They stay null until
      * then, and so do the getters.
      */
     Activity mActivity = null;
     Fragment mFragment = null;
     Preference mPreference = null;

     /**
      * Callback when handler created
      */
     public void onCreate() {

     }

     /**
      * Callback when handler Paused
      */
     public void onPause() {

     }

     /**
      * Callback when handler resumed
      */
     public void onResume() {

     }

     /**
      * Callback when handler destroyed
      */
     public void onDestroy() {

     }

     /**
      * Callback when preference value changed by user
      */
     @Override
     public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
         // Only CharSequence values are copied into the summary. Returning true lets the
         // preference store the new value.
         if (newValue instanceof CharSequence){
             preference.setSummary((CharSequence) newValue);
         }
         return true;
     }

     /**
      * Callback when user click the Preference
      */
     @Override
     public boolean onPreferenceClick(@NonNull Preference preference) {
         // The default click shows a placeholder dialog and needs the activity to be set.
         // Returning false leaves the click unconsumed.
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(R.string.function_in_progress);
         builder.show();
         return false;
     }

     /**
      * Registers this handler as change and click listener of the preference
      */
     final void setListener() {
         // Does nothing if no preference has been bound.
         if (mPreference != null) {
             mPreference.setOnPreferenceChangeListener(this);
             mPreference.setOnPreferenceClickListener(this);
         }
     }
 }
