package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;

/**
 * Shows one notice chosen by the DisclaimersBtnID argument. getArguments() must be non-null.
 */
public class DisclaimersDetailFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_settings_disclaimers_detail, container, false);
        TextView detailText = (TextView) rootView.findViewById(R.id.settings_disclaimers_detail_text);
        TextView title1 = (TextView) rootView.findViewById(R.id.settings_disclaimers_title1);
        // The secondary title is hidden for every notice.
        title1.setVisibility(View.GONE);
        // Ids follow NoticesAndDisclaimersFragment: 0 emergency, 3 encryption, 5 problem report. 2
        // shows the licensing URL as plain text. A missing key reads as 0, the emergency notice.
        int btnId = getArguments().getInt("DisclaimersBtnID");
        // Any other nonzero id leaves this at 0 and keeps the laid-out detail text.
        int titleRes = 0;
        if (btnId != 0) {
            switch (btnId) {
                case 2:
                {
                    titleRes = R.string.settings_disclaimers_open_source;
                    String url = "https://www.vendor.example/support/" +
                            "products-licensing-information-listing.html";
                    detailText.setText(url);
                    break;
                }
                case 3:
                {
                    titleRes = R.string.settings_disclaimers_encryption;
                    detailText.setText(R.string.settings_disclaimers_strong_encryptio_notice);
                    break;
                }
                case 5:
                {
                    titleRes = R.string.settings_disclaimers_prt_notice;
                    detailText.setText(R.string.problem_report_notice);
                    break;
                }
            }
        } else {
            titleRes = R.string.settings_disclaimers_emergency;
            detailText.setText(R.string.settings_disclaimers_emergency_number_notice);
        }
        setTitleRes(titleRes);
        return rootView;
    }
}
