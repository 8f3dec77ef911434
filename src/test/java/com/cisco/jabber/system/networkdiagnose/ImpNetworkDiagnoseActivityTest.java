/*
 * Opens the network diagnosis the way a sign-in error link does and checks its result with no
 * network at all. The test builds a bare activity to start from, removes every network from the
 * connectivity shadow, and starts the diagnosis through NetworkDiagnoseSpan. It then builds the
 * recorded activity and compares the result label, the error and the suggestion with the app's
 * string resources.
 */
package com.cisco.jabber.system.networkdiagnose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.links.NetworkDiagnoseSpan;
import com.cisco.im.intune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** L3: the diagnosis opened from a sign-in error link shows its result: with no network, what to do. */
@RunWith(RobolectricTestRunner.class)
public class ImpNetworkDiagnoseActivityTest {

    @Test
    public void withoutANetworkTheResultSaysSoAndWhatToDo() {
        // A bare FragmentActivity stands for the screen the error link sits on; it only needs to
        // start the diagnosis activity.
        FragmentActivity signIn = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShadowConnectivityManager connectivity = shadowOf(
                (ConnectivityManager) signIn.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi, mobile and the active network are all cleared, so every connectivity lookup the
        // diagnosis makes finds nothing.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setActiveNetworkInfo(null);

        NetworkDiagnoseSpan.startNetworkDiagnose(signIn);
        // Robolectric only records the start, so the diagnosis activity is built from the recorded
        // intent; that way it gets the same extras the link supplied.
        Intent started = shadowOf(signIn).getNextStartedActivity();
        assertEquals(ImpNetworkDiagnoseActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ImpNetworkDiagnoseActivity.class, started).setup().get();
        // Runs the main-looper work that fills in the result before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView label = screen.findViewById(R.id.result_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(screen.getString(R.string.network_diagnose_result), label.getText().toString());
        assertEquals(screen.getString(R.string.no_network),
                ((TextView) screen.findViewById(R.id.error_desc)).getText().toString());
        // The suggestion text ends with a newline after the resource string, so it must match the
        // string plus "\n".
        assertEquals(screen.getString(R.string.suggestion_no_network) + "\n",
                ((TextView) screen.findViewById(R.id.suggestion_desc)).getText().toString());
    }
}
