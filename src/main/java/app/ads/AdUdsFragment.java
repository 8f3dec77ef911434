/*
 * Supplies a fragment whose whole view is the fragment_ad_uds layout, inflated without attaching
 * it to the container; it keeps no state.
 */
package app.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

public class AdUdsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad_uds, container, false);
    }
}
