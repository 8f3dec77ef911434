/*
 * Shows the total size of the selected cached files next to a send button and forwards send clicks
 * to the parent fragment. The parent must implement CachedFileSentListener, which onAttach checks,
 * and onDetach drops the reference. updateSizeText needs the views found in onViewCreated, and it
 * disables sending when given empty or null text.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

public class SendButtonFragment extends Fragment implements View.OnClickListener {
    private TextView sizeText;
    private ImageButton sendButton;
    private CachedFileSentListener listener;

    public void updateSizeText(String selectedSize) {
        if (TextUtils.isEmpty(selectedSize)) {
            sizeText.setText("");
            sendButton.setEnabled(false);
        } else {
            sizeText.setText(selectedSize);
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching under a parent that does not implement the listener throws at once, so onClick
        // calls the listener without a type check.
        if (!(getParentFragment() instanceof CachedFileSentListener)) {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement onCachedFileSentListener");
        }
        listener = (CachedFileSentListener) getParentFragment();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {

            listener.onSendClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_btn_send, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sizeText = view.findViewById(R.id.cached_file_size);
        sendButton = view.findViewById(R.id.btn_send);
        // The fragment itself handles the click and acts only on the btn_send id.
        sendButton.setOnClickListener(this);
    }

    public interface CachedFileSentListener {
        void onSendClicked();
    }
}
