/*
 * Lets the user build a problem report: choose a report type, write a description, attach images,
 * then send it by upload or email. Creation starts a log flush and keeps the send action disabled
 * until the flush callback fires; that callback's result also decides whether logs are cleared on
 * destroy. One attachments list is shared with the image adapter, so each add or remove is
 * followed by an adapter notification and a recheck of the add button. The report type comes from
 * the intent extras, then saved instance state, and otherwise from a dialog; sending builds
 * LogMetaData and hands it to LogTask.
 */
package com.cisco.jabber.system.prt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import app.compat.ViewUtils;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.crashhandler.CrashHandler;
import com.cisco.jabber.im.chat.PreviewImageUriActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.loggerservicemodule.FlushResultCallback;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.logger.LoggerServiceManager;
import com.cisco.jabber.setting.ClearLogsTask;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.SwitchCompatView;

import app.startup.BaseActivity;
import app.ui.binding.SendPrtBinding;

import java.util.ArrayList;
import java.util.List;

public class SendPRTActivity extends BaseActivity implements SendPrtItemListener {

    /**
     * Holds an entry of prt_type_values, or a value from extras or saved state; null means no type
     * chosen yet, which makes onMAMCreate show the type dialog.
     */
    private String problemReportType;

    /**
     * The adapter is given this same list, so every change to it must be paired with a notify
     * call; images picked by the user are inserted at index 0, newest first.
     */
    private List<ImageAttachment> attachments;
    private ImageListAdapter imageAdapter;
    /**
     * Set by the flush callback; when true, logs are cleared as the activity is destroyed.
     */
    private boolean flushSucceeded = false;
    /**
     * Checked when the menu is built: if the flush has not finished, send starts disabled and the
     * callback enables it later.
     */
    private boolean flushCompleted = false;
    private View sendMenuItemView = null;
    private SendPrtBinding binding;

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; a cancelled pick delivers a null uri, which addImageFromUri ignores.
     */
    ActivityResultLauncher<String> getContentLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(),
                    uri -> addImageFromUri(uri)
            );

    private void updateAddButtonState() {
        // The add control shows only while fewer than three images are listed, e.g. with 2 it
        // shows and with 3 it hides.
        ViewUtils.setVisibleOrGone(binding.screenshotAdd, attachments.size() < 3);
    }

    /**
     * Fallback order: the current contact's email; if that is empty, "displayName(uri)"; with no
     * current contact, the signed-in username, then the credentials username; if all are empty,
     * the fixed fallback string. Example: a contact with no email gives "name(uri)".
     */
    private static String getReporterEmail() {
        ContactManager contactManager = JcfServiceManager.getInstance().getContactManager();
        if (contactManager == null) {
            return "default_user_for_android@reports.example";
        }

        String rsu = "default_user_for_android@reports.example";
        Contact currentUser = ContactUtils.getCurrentContact();
        if (currentUser != null) {
            rsu = currentUser.getEmailAddress();
            if (TextUtils.isEmpty(rsu)) {
                rsu = currentUser.getDisplayName() + "(" + currentUser.getUri() + ")";
            }
        } else {
            String username = JcfServiceManager.getInstance().getSystemServiceManager().getSignedInUsername();
            if (!TextUtils.isEmpty(username)) {
                rsu = username;
            } else {
                Credentials crd = JcfServiceManager.getInstance().getSystemServiceManager()
                        .getLifeCycleManager().getCredentials();
                if (crd != null && !TextUtils.isEmpty(crd.getUsername())) {
                    rsu = crd.getUsername();
                }
            }
        }

        return rsu;
    }

    private void setupViews() {

        SwitchCompatView uploadSwitch = findViewById(R.id.upload_switch);
        // The switch shows only when a PRT log server URL is configured; its state is read from
        // and written directly to the settings delegate, so it persists beyond this screen.
        ViewUtils.setVisibleOrGone(uploadSwitch,
                !TextUtils.isEmpty(JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getPrtLogServerUrl()));
        uploadSwitch.setChecked(
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUploadPrtDirectly());
        uploadSwitch.setOnCheckedChangeListener(
                SendPRTActivity::onUploadSwitchChanged);

        // The adapter reports delete and preview taps back through onImageItemAction.
        imageAdapter = new ImageListAdapter(attachments, this);
        binding.imageList.setAdapter(imageAdapter);

        binding.screenshotAdd.setOnClickListener(this::onAddImageClicked);
    }

    /**
     * Crash-type reports hide the screenshot UI and, when uploading directly, keep the screen open
     * with a loading indicator instead of closing.
     */
    private static boolean isCrashType(String t) {
        return CrashHandler.CrashType.matchesName(t);
    }

    private static void onUploadSwitchChanged(View v, boolean status) {
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setUploadPrtDirectly(status);
    }

    private void onAddImageClicked(View w) {
        pickImage();
    }

    private void addImageFromUri(Uri uri) {
        // The null check covers a cancelled picker; a uri with an empty path is skipped as well.
        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
            attachments.add(0, new ImageAttachment(uri));
            imageAdapter.notifyItemInserted(0);
            updateAddButtonState();
        }
    }

    private void onPrtTypeSelected(DialogInterface dialog, int which) {
        String[] vals = this.getResources().getStringArray(R.array.prt_type_values);
        // which indexes both prt_type_values and prt_types, so the two arrays must keep the same
        // length and order.
        this.problemReportType = vals[which];
        binding.problemReportLabel.setText(getResources().getStringArray(R.array.prt_types)[which]);
    }

    private void sendReport() {
        // Uris are copied in list order, newest first.
        List<Uri> images = new ArrayList<>(3);
        for (ImageAttachment ia : attachments) {
            images.add(ia.getImageUri());
        }

        // Upload needs both the setting on and a non-empty server URL; with the setting on but no
        // URL, the report still goes by email.
        ProblemReportVia via = (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUploadPrtDirectly() &&
                !TextUtils.isEmpty(JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getPrtLogServerUrl())) ?
                ProblemReportVia.UPLOAD :
                ProblemReportVia.EMAIL;
        submitReport(this, problemReportType,
                binding.description.getText().toString(),
                via,
                images);
    }

    /**
     * Static, so it depends only on its arguments and the singletons; sendReport passes no
     * defaultAttachedLogFiles, so that array is empty there.
     */
    private static void submitReport(FragmentActivity context, String problemReportType,
            String description,
            ProblemReportVia via, @NonNull List<Uri> attachments,
            String... defaultAttachedLogFiles) {

        LogMetaData metaData = new LogMetaData(getReporterEmail(),
                problemReportType,
                JcfServiceManager.getInstance().getConfigManager().getAllConfigForPRT(),
                description,
                LogCollector.getInstance().isEnablePrtEncryption());

        metaData.setAttachments(attachments);

        LogTask.execute(context, metaData, via, defaultAttachedLogFiles);
    }

    /**
     * A null type makes onMAMCreate show the type dialog.
     */
    public static void start(Context context) {
        startWithExtras(context, null, null);
    }

    /**
     * @param context
     * @param type : it can be null, in that case, it will show a list for user to choose
     */
    public static void startWithExtras(Context context, String type, String[] params) {
        Intent activityIntent = new Intent(context, SendPRTActivity.class);
        // These keys must match the ones read in onMAMCreate and saved in onMAMSaveInstanceState.
        activityIntent.putExtra("tag_problem_report_type", type);
        activityIntent.putExtra("tag_extra_files", params);
        context.startActivity(activityIntent);
    }

    private void showPrtTypeDialog() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prt_dialog_title);

        builder.setItems(R.array.prt_types,
                (dialog, which) -> onPrtTypeSelected(dialog, which));

        // Not cancelable, so the user has to pick a type and problemReportType does not stay null.
        builder.setCancelable(false);
        builder.show();
    }

    private void pickImage() {
        getContentLauncher.launch("image/*");
    }

    @Override
    public void onImageItemAction(View view, @NonNull ImageAttachment image) {
        if (view.getId() == R.id.delete_image) {
            // A negative index means the item is no longer in the list, e.g. after a second tap on
            // delete, so nothing is removed or notified.
            final int idx = this.attachments.indexOf(image);
            if (idx >= 0) {
                this.attachments.remove(idx);
                imageAdapter.notifyItemRemoved(idx);
                updateAddButtonState();
            }
        } else if (view.getId() == R.id.prt_image_view) {
            PreviewImageUriActivity.launch(this, image.getImageUri());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_prt_menu, menu);
        if ((menu != null) && (menu.findItem(R.id.send_prt_menu) != null)) {
            sendMenuItemView = menu.findItem(R.id.send_prt_menu).getActionView();
            // An action view does not reach onOptionsItemSelected by itself; SendMenuView hands
            // this listener to its send_text child.
            sendMenuItemView.setOnClickListener(v -> onOptionsItemSelected(menu.findItem(R.id.send_prt_menu)));
        }
        // If the flush finished before the menu existed, the callback saw a null view and the
        // action stays enabled; otherwise it waits for the callback.
        if (!flushCompleted) {
            sendMenuItemView.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMAMCreate(Bundle bundle) {
        super.onMAMCreate(bundle);
        binding =
                SendPrtBinding.inflate(getLayoutInflater(), null, false);
        setContentView(binding.getRoot());
        attachments = new ArrayList<>();
        setupViews();

        // Register to receive the flushLogsResult event
        LoggerServiceManager.getInstance().flushLogs(new FlushResultCallback() {

            @Override
            public void OnFlushCompleted(boolean result) {
                Logger.info(Logger.LoggerModule.JABBER, this, "OnFlushCompleted", "");
                // flushCompleted is set before the view is enabled, so a menu built later still
                // sees the finished state.
                flushCompleted = true;
                flushSucceeded = result;
                if (sendMenuItemView != null) {
                    sendMenuItemView.setEnabled(true);
                }
            }
        });

        final Intent intent = getIntent();

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            String[] extraFiles = extras.getStringArray("tag_extra_files");
            if (extraFiles != null) {
                for (String f : extraFiles) {
                    if (!TextUtils.isEmpty(f)) {
                        attachments.add(new ImageAttachment(Uri.parse("file://" + f)));
                    }
                }
            }
            problemReportType = extras.getString("tag_problem_report_type");
        }

        // Saved state overrides the extras, so a type chosen in the dialog survives recreation; a
        // saved null brings the dialog back.
        if (bundle != null) {
            problemReportType = bundle.getString("tag_problem_report_type");
        }

        if (isCrashType(problemReportType)) {
            TextView tv = findViewById(R.id.select_screenshot_hint);
            tv.setVisibility(View.GONE);

            LinearLayout ll = findViewById(R.id.list_holder);
            ll.setVisibility(View.GONE);
        }

        if (problemReportType == null) {
            showPrtTypeDialog();
        }
    }

    @Override
    public void onMAMDestroy() {
        // Logs are cleared only after a successful flush.
        if (flushSucceeded) {
            ClearLogsTask.clearLogs(true);
        }
        super.onMAMDestroy();
    }

    @Override
    public void onMAMSaveInstanceState(@NonNull Bundle outState) {
        super.onMAMSaveInstanceState(outState);

        outState.putString("tag_problem_report_type", problemReportType);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_prt_menu) {
            sendReport();
            // This check uses only the upload setting, not the server URL that sendReport also
            // requires.
            if (isCrashType(problemReportType) && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUploadPrtDirectly()) {
                startLoading(R.string.uploading_problem_report);
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
