/*
 * Fills one disclaimer layout in one of two modes. Any arguments bundle selects notice mode, where
 * onCreateNoticeView shows a single notice picked by "DisclaimersBtnID". With no arguments, the
 * "ButtonID" extra on the activity intent picks the EULA or the terms of service. In both modes
 * the title is set through setTitleRes after the text is filled, so a parent detail pane shows it.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;

/**
 * Shows disclaimer text chosen by the "ButtonID" extra on the host activity's intent. 0, the
 * default when the extra is absent, shows the EULA in three sections. 3 shows the terms of service
 * in the first section only. With a DisclaimersBtnID argument it shows that notice instead.
 */
public class DisclaimersDetailFragment extends BaseSettingFragment {
    /**
     * These four views are bound only in intent mode and stay null in notice mode. showExtraViews
     * must run only after they are bound.
     */
    private TextView title2;
    private TextView title3;
    private TextView detail2;
    private TextView detail3;

    private void showExtraViews(boolean show) {
        if (show) {
            title2.setVisibility(View.VISIBLE);
            title3.setVisibility(View.VISIBLE);
            detail2.setVisibility(View.VISIBLE);
            detail3.setVisibility(View.VISIBLE);
        } else {
            title2.setVisibility(View.GONE);
            title3.setVisibility(View.GONE);
            detail2.setVisibility(View.GONE);
            detail3.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A bundle without "DisclaimersBtnID" still selects notice mode. There Bundle.getInt
        // returns 0, which shows the emergency notice.
        if (getArguments() != null) {
            return onCreateNoticeView(inflater, container, savedInstanceState);
        }
        View v = inflater.inflate(R.layout.fragment_settings_disclaimers_detail, container, false);

        title2 = (TextView) v.findViewById(R.id.settings_disclaimers_title2);
        title3 = (TextView) v.findViewById(R.id.settings_disclaimers_title3);

        TextView detail = (TextView) v.findViewById(R.id.settings_disclaimers_detail_text);
        detail2 = (TextView) v.findViewById(R.id.settings_disclaimers_detail2);
        detail3 = (TextView) v.findViewById(R.id.settings_disclaimers_detail3);

        int id = getActivity().getIntent().getIntExtra("ButtonID", 0);
        // For ids other than 0 and 3, no text is set and resId stays 0.
        int resId = 0;
        switch (id) {
            case 0: {
                // The EULA fills all three title/detail sections. Section 1 uses the detail text
                // view, and its title comes from the inflated layout.
                showExtraViews(true);
                resId = R.string.settings_disclaimers_end_user;
                detail.setText(R.string.settings_eula_detail);
                title2.setText(R.string.settings_eula_title2);
                detail2.setText(R.string.settings_eula_detail2);
                title3.setText(R.string.settings_eula_title3);
                detail3.setText(R.string.settings_eula_detail3);
                break;
            }
            case 3: {
                // Sections 2 and 3 are hidden, so the terms of service appear only in the first
                // detail view.
                showExtraViews(false);
                resId = R.string.setting_about_services;

                detail.setText(R.string.setting_about_terms_of_service);

                break;
            }

        }
        setTitleRes(resId);

        return v;
    }

    /**
     * Shows one notice chosen by the DisclaimersBtnID argument, as NoticesAndDisclaimersFragment
     * passes it.
     */
    private View onCreateNoticeView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is created only in this mode, and its return value is discarded.
        super.onCreateView(inflater, container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_settings_disclaimers_detail, container, false);
        TextView detailText = (TextView) rootView.findViewById(R.id.settings_disclaimers_detail_text);
        TextView title1 = (TextView) rootView.findViewById(R.id.settings_disclaimers_title1);
        // The in-layout title is hidden because the screen title comes from setTitleRes.
        title1.setVisibility(View.GONE);
        int btnId = getArguments().getInt("DisclaimersBtnID");
        int titleRes = 0;
        // 0, the default, is handled apart as the emergency-number notice. For example, btnId 3
        // picks the encryption title and text. Values other than 0, 2, 3 and 5 leave titleRes at
        // 0.
        if (btnId != 0) {
            switch (btnId) {
                case 2:
                {
                    titleRes = R.string.settings_disclaimers_open_source;
                    // The licensing page address is shown as plain text, not loaded as a web page.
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
