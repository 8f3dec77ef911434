/*
 * Shows the notices and disclaimers screen as four tappable text rows, with the fragment itself as
 * the shared click listener. onCreateView inflates the layout and wires the rows, and onClick
 * routes by view id. Three rows push a DisclaimersDetailFragment whose argument number selects
 * what it shows, while the open-source row pushes a web page instead.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;

public class NoticesAndDisclaimersFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Passes the number through the arguments Bundle under the key "DisclaimersBtnID" rather than
     * through a constructor, so the value survives when the system recreates the detail fragment.
     */
    private DisclaimersDetailFragment createDisclaimersDetailFragment(int btnId) {
        Bundle args = new Bundle();
        args.putInt("DisclaimersBtnID",btnId);
        DisclaimersDetailFragment detailFragment = new DisclaimersDetailFragment();
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public void onClick(View view) {
        // All four rows wired in onCreateView have a case here, and any other id falls through
        // without doing anything.
        switch (view.getId()) {
            case R.id.settings_disclaimers_emergency:
            {
                pushFragment(createDisclaimersDetailFragment(0));
                break;
            }
            case R.id.settings_disclaimers_open_source:
            {
                String url = "https://www.vendor.example/support/" +
                        "products-licensing-information-listing.html";
                // The string resource supplies the title shown with the page, the same text used
                // for the row itself.
                pushWebpage(url, R.string.settings_disclaimers_open_source);
                break;
            }
            case R.id.settings_disclaimers_encryption:
            {
                pushFragment(createDisclaimersDetailFragment(3));
                break;

            }
            case R.id.settings_disclaimers_prt:
            {
                pushFragment(createDisclaimersDetailFragment(5));
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_notices_and_disclaimers,
                container, false);
        setTitleRes(R.string.settings_disclaimers);
        // Each lookup expects the id to exist in this layout; a missing one would give null and
        // fail at the setOnClickListener calls below.
        TextView emergency = rootView.findViewById(R.id.settings_disclaimers_emergency);
        TextView openSource = rootView.findViewById(R.id.settings_disclaimers_open_source);
        TextView strongEncryption = rootView.findViewById(R.id.settings_disclaimers_encryption);
        TextView prtNotice = rootView.findViewById(R.id.settings_disclaimers_prt);

        emergency.setOnClickListener(this);
        openSource.setOnClickListener(this);
        strongEncryption.setOnClickListener(this);
        prtNotice.setOnClickListener(this);

        return rootView;
    }
}
