/*
 * Lets the user pick exactly one contact to share or forward to, confirm the choice in a dialog,
 * and hand the chosen contact's URI back as the activity result. The dialog's title and message
 * come from ShareFileHelper, keyed by the KEY_AUTO_SEND_TYPE extra of the launching intent. When
 * settings disable sharing, a notice is shown as soon as the view exists, and both accepting and
 * cancelling it send the task to the back and finish.
 */
package app.teams.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;

import app.filemessage.ShareFileHelper;
import app.startup.DialogUtils;

import app.picker.BaseContactPickerActivity;

public class ForwardConfirmActivity extends BaseContactPickerActivity {

    @Override
    protected boolean isSingleChoice() {
        return true;
    }

    @Override
    public void onItemClicked(RecyclerView parent, RecyclerView.ViewHolder itemView, Contact contact) {
        Intent launchIntent = getActivity().getIntent();
        // Falls back to 1 when there is no launching intent or it lacks the extra; ForwardHelper
        // writes 0 or 1 under the same key.
        int autoSendType = 1;
        if (launchIntent != null) {
            autoSendType = getActivity().getIntent().getIntExtra("KEY_AUTO_SEND_TYPE", 1);
        }
        // A null contact shows no dialog, so the picker stays open.
        if (contact != null) {
            DialogUtils.showOkDialog(getActivity(),
                    ShareFileHelper.getShareOrForwardTitle(this.getActivity(), autoSendType),
                    ShareFileHelper.getShareOrForwardMessage(this.getActivity(), autoSendType, contact.getDisplayName()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            // The result carries only CONTACT_URI, the key that
                            // ForwardHelper.ForwardFragment reads from a picker result.
                            intent.putExtra("CONTACT_URI", contact.getUri());
                            finishWithResult(Activity.RESULT_OK, intent);
                        }
                    }
            ).setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 设置Activity Result，关闭选人页面
     */
    private void finishWithResult(int resultCode, Intent intent) {
        getActivity().setResult(resultCode, intent);
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isShareDisabled()) {
            Dialog dialog = DialogUtils.showMessageWithListener(getActivity(),
                    getString(R.string.share_file),
                    getString(R.string.not_support_share),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().moveTaskToBack(true);
                            getActivity().finish();
                        }
                    });
            // Cancelling, for example with Back, ends the same way as OK, so the picker cannot be
            // used while sharing is off.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().moveTaskToBack(true);
                    getActivity().finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
        }
    }
}
