/*
 * Previews a JPEG, other image or video before sending and returns the path to send as the
 * activity result under the KEY_PREVIEW_FILE_PATH extra. For JPEGs a checkbox offers compression:
 * Glide decodes a downscaled bitmap, SaveImageTask writes it, and onCompressed records the new
 * path while the send button stays disabled. On destroy the compressed file is deleted unless it
 * was the file returned to the caller. Videos play in a VideoView whose overlay indicator toggles
 * play and pause, and the playback position survives a pause and resume. Tablets get a menu item
 * that switches between half and full display.
 */
package com.cisco.jabber.im.chat.filetransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.FileIconResolver;
import com.cisco.jabber.utils.NetworkUtils;

import app.startup.DialogUtils;
import app.startup.DynamicUIUtil;
import app.startup.HalfDisplayActivity;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FileTransferPreviewActivity extends HalfDisplayActivity {

    private String filePath;
    private ImageView previewImage;
    private VideoView videoView;
    private TextView fileSizeText;
    private ImageButton sendButton;
    private ImageView playIndicator;
    private CheckBox compressCheckBox;

    /**
     * Position to seek to on resume; 1 is the default when nothing was playing.
     */
    private int savedVideoPosition = 1;
    /**
     * Cleared only when the compressed file is the one being returned, so the caller receives a
     * path that still exists.
     */
    private boolean deleteOnDestroy = true;
    /**
     * Null until compression finishes, unless the launching intent supplies a path.
     */
    private String compressedFilePath;
    private MenuItem fullScreenItem;
    private boolean fullScreenAvailable;

    private final Handler handler = new Handler();

    private String formatFileSize(String path){
        return ChatUtils.formatFileSize(new File(path).length());
    }

    private void updateFileSizeText(boolean compressChecked){
        // Text and button are updated here only when no compression has to start. When it does
        // start, saveImage disables sending and onCompressed later fills in the new size.
        if(compressChecked) {
            if (compressedFilePath == null) {
                boolean screenLarge = DynamicUIUtil.isTablet(this) && !isHalfDisplay();
                // Large tablets in full display decode at 1200 pixels, anything else at 600;
                // Glide's override sizes the bitmap to that target before it is saved.
                int size = screenLarge ? 1200 : 600;
                Glide.with(this).asBitmap().load(filePath).override(size).skipMemoryCache(true).
                        diskCacheStrategy(DiskCacheStrategy.NONE).into(new AvatarBitmapTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        saveImage(bitmap);
                    }
                });
            } else {
                sendButton.setEnabled(true);
                fileSizeText.setText(formatFileSize(compressedFilePath));
            }
        } else {
            sendButton.setEnabled(true);
            fileSizeText.setText(formatFileSize(filePath));
        }
    }

    private void showImagePreview(){
        previewImage.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        playIndicator.setVisibility(View.GONE);

        if(isImageFile()){
            compressCheckBox.setVisibility(View.VISIBLE);
            boolean isCompressEnabled = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isSendCompressFile();
            compressCheckBox.setChecked(isCompressEnabled);
            // The checkbox starts from the stored preference, so a checked box starts compression
            // as soon as the preview opens.
            updateFileSizeText(isCompressEnabled);
            compressCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CheckBox)v).isChecked();
                    // Only a user click persists the choice; checking the box from code does not
                    // reach this listener.
                    JcfServiceManager.getInstance().getConfigManager().getImDelegate().setSendCompressFile(isChecked);
                    updateFileSizeText(isChecked);
                }
            });
        } else {
            compressCheckBox.setVisibility(View.GONE);
        }
        boolean screenLarge = DynamicUIUtil.isTablet(this) && !isHalfDisplay();
        int size = screenLarge ? 1200 : 600;
        Glide.with(this).asBitmap().load(filePath).override(size).skipMemoryCache(true).
                    diskCacheStrategy(DiskCacheStrategy.NONE).into(previewImage);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showVideoPreview(){
        videoView.setVisibility(View.VISIBLE);
        playIndicator.setVisibility(View.VISIBLE);
        previewImage.setVisibility(View.GONE);

        videoView.setVideoPath(filePath);

        compressCheckBox.setVisibility(View.GONE);

        // The mini thumbnail is computed once and, when the player is ready, scaled to the video's
        // size as a background so the first frame shows before playback.
        final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A zero width or height (for example audio-only content) skips the background,
                // because scaling to 0 would fail.
                if ((mp.getVideoWidth() > 0) && (mp.getVideoHeight() > 0)) {
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(thumbnail, mp.getVideoWidth(), mp.getVideoHeight());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    videoView.setBackgroundDrawable(drawable);
                }
            }
        });

        playIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(videoView.isPlaying()) {
                    videoView.pause();
                    resetPlayIndicator();
                }else {
                    videoView.start();
                    playIndicator.setVisibility(View.GONE);
                    // The thumbnail background is removed 100 ms after start, giving the video
                    // surface time to draw so the view does not flash blank.
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    videoView.setBackgroundDrawable(null);
                                }
                            }, 100);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayIndicator();
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            boolean pressed = false;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming ACTION_DOWN is required to receive the matching ACTION_UP; the pressed
                // flag makes sure only an up that follows a down counts as a tap.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    pressed=true;
                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP && pressed == true) {
                    pressed = false;
                    view.performClick();
                    if(videoView.isPlaying()) {
                        // While playing, a tap shows the pause icon for one second. Earlier
                        // pending callbacks are cleared first so an older hide cannot cut that
                        // second short.
                        playIndicator.setImageResource(R.drawable.icon_video_pause_preview);
                        playIndicator.setContentDescription(getText(R.string.filetransfer_video_pause_content_description));
                        playIndicator.setVisibility(View.VISIBLE);
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playIndicator.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isImageFile(){
        // Matches the suffix case-insensitively, so "PHOTO.JPG" qualifies; other image types get a
        // preview without the compress option.
        return filePath.toLowerCase(Locale.getDefault()).endsWith("jpg") ||
                filePath.toLowerCase(Locale.getDefault()).endsWith("jpeg");
    }

    /**
     * Callback from SaveImageTask; it returns Unit because the task takes a Kotlin function. If
     * the activity is finishing or destroyed, any written file is deleted, since nothing would
     * ever send or clean it up. A non-empty path on a live activity becomes the compressed file.
     * An empty path means failure: sending is re-enabled and the box is unchecked so the original
     * file is sent.
     */
    private Unit onCompressed(String path) {
        if(isFinishing() || isDestroyed() || !TextUtils.isEmpty(path)) {
            if (isFinishing() || isDestroyed()) {
                if (!TextUtils.isEmpty(path)) {
                    try {
                        new File(path).delete();
                    } catch (Exception e) {
                        Logger.error(Logger.LoggerModule.IM, FileTransferPreviewActivity.class, "onComplete",
                                "Exception %s", e);
                    }
                }
            } else {
                Logger.info(Logger.LoggerModule.IM, FileTransferPreviewActivity.class, "onComplete",
                        "filePath = %s", path);
                sendButton.setEnabled(true);
                compressedFilePath = path;
                // The size text changes only when the box is still checked, because the user may
                // have unchecked it while compression ran.
                if (compressCheckBox.isChecked()) {
                    fileSizeText.setText(formatFileSize(compressedFilePath));
                }
            }
        } else {
            sendButton.setEnabled(true);
            compressCheckBox.setChecked(false);
        }
        return Unit.INSTANCE;
    }

    private void saveImage(Bitmap bitmap) {
        // The button stays disabled until onCompressed runs, so a half-written compressed file
        // cannot be sent.
        sendButton.setEnabled(false);
        SaveImageTask.save(this, bitmap, filePath, this::onCompressed);
    }

    private void resetPlayIndicator() {
        // Removes the pending hide and background-clear callbacks so the play icon stays visible.
        handler.removeCallbacksAndMessages(null);
        playIndicator.setImageResource(R.drawable.icon_video_play_preview);
        playIndicator.setContentDescription(getText(R.string.filetransfer_video_play_content_description));
        playIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fullScreenAvailable) {
            getMenuInflater().inflate(R.menu.file_transfer_preview_menu, menu);
            fullScreenItem = menu.findItem(R.id.full_screen);
        }
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setTitle(getString(R.string.preview));
        setContentView(R.layout.activity_file_transfer_preview);
        // The full-screen toggle is offered only on tablets; this must be set before the options
        // menu is created.
        fullScreenAvailable = DynamicUIUtil.isTablet(this);

        // Without a launching intent there is no file to preview, so the activity closes
        // immediately.
        if (getIntent() != null) {
            String path = getIntent().getStringExtra("KEY_PREVIEW_FILE_PATH");
            String compressPath = getIntent().getStringExtra("KEY_COMPRESS_FILE_PATH");

            filePath = path;
            compressedFilePath = compressPath;

            previewImage = findViewById(R.id.preview_content);
            videoView = findViewById(R.id.video_preview_content);
            fileSizeText = findViewById(R.id.preview_file_size);
            sendButton = findViewById(R.id.btn_send);
            playIndicator = findViewById(R.id.video_play_indicator);
            compressCheckBox = findViewById(R.id.compress_file_radio);

            // Shows the original size first; with compression on, the compressed size replaces it
            // once available.
            fileSizeText.setText(formatFileSize(filePath));

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The path is null when compression is chosen but has not finished or has
                    // failed to set a path, so the click is ignored.
                    final String sendPath = compressCheckBox.isChecked() ? compressedFilePath : filePath;

                    if (sendPath == null) {
                        Logger.error(Logger.LoggerModule.IM, FileTransferPreviewActivity.class, "send.onClick",
                                "path is empty, is compress: " + compressCheckBox.isChecked());
                        return;
                    }

                    // On mobile data, files of 5 MB or more ask for confirmation first; cancelling
                    // closes the preview without setting a result.
                    if (NetworkUtils.isMobileDataConnected() &&
                            ChatUtils.fileSizeInMegabytes(sendPath) >= 5L) {
                        DialogUtils.showTwoButtonDialog(FileTransferPreviewActivity.this,
                                getString(R.string.filetransfer_big_size_file_notification_title),
                                getString(R.string.filetransfer_big_size_file_notification_string),
                                R.string.filetransfer_big_size_file_notificaiton_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra("KEY_PREVIEW_FILE_PATH", sendPath);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                        // Setting this right after finish() still takes effect,
                                        // because finish() only schedules destruction and
                                        // onMAMDestroy reads the flag later.
                                        deleteOnDestroy = !compressCheckBox.isChecked();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("KEY_PREVIEW_FILE_PATH", sendPath);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        deleteOnDestroy = !compressCheckBox.isChecked();
                    }

                }
            });

            // Files that are neither image nor video show only their size and can still be sent.
            if (FileIconResolver.isImageFile(filePath)) {
                showImagePreview();
            } else if (FileIconResolver.isVideoFile(filePath)) {
                showVideoPreview();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onMAMDestroy() {
        // A compressed file passed in through the intent is deleted too unless it was sent.
        if (deleteOnDestroy && compressedFilePath != null) {
            try {
                new File(compressedFilePath).delete();
            } catch (Exception e) {
                Logger.error(Logger.LoggerModule.IM, FileTransferPreviewActivity.class, "onDestroy",
                        "Exception %s", e);
            }
        }
        super.onMAMDestroy();
    }

    @Override
    public void onMAMPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            // The pause happens before the position is read, and the indicator is reset so the
            // user sees the play icon when coming back.
            savedVideoPosition = videoView.getCurrentPosition();
            resetPlayIndicator();
        } else {
            // When nothing was playing, the position falls back to 1, so resuming shows the start
            // of the clip.
            savedVideoPosition = 1;
        }
        super.onMAMPause();
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        if (fullScreenAvailable && fullScreenItem != null){
            // The icon and title describe the action the tap would perform: enter full screen
            // while half display is active, exit it otherwise.
            fullScreenItem.setIcon(isHalfDisplay() ? R.drawable.ic_preview_full_screen : R.drawable.ic_preview_exit_full_screen);
            fullScreenItem.setTitle(isHalfDisplay() ? R.string.preview_full_screen : R.string.preview_exit_full_screen);
        }
        return true;
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (FileIconResolver.isVideoFile(filePath)) {
            videoView.requestFocus();
            // Seeking restores the last paused position, or position 1 on a first show, so the
            // frame is drawn instead of a blank view.
            videoView.seekTo(savedVideoPosition);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.full_screen) {
            setHalfDisplay(!isHalfDisplay());
            // Invalidating the menu re-runs onMAMPrepareOptionsMenu, so the icon and title match
            // the new display mode.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
