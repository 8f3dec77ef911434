/*
 * Builds the share or forward wording for a file message from string resources, and reads or
 * clears the bundle carried on an intent under the "AUTO_SEND_DATAS" extra. Type 1 picks the share
 * text; every other value, 0 and negatives included, picks the forward text.
 */
package app.filemessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;

public class ShareFileHelper {

  // type 1 means share, anything else means forward
  public static String getShareOrForwardMessage(Context context, int ShareOrForwardType,
      String fileName) {
    if (1 == ShareOrForwardType) {
      return context.getString(R.string.share_file_message, fileName);
    }
    return context.getString(R.string.forward_file_message, fileName);
  }

  public static String getShareOrForwardTitle(Context context, int ShareOrForwardType) {
    if (1 == ShareOrForwardType) {
      return context.getString(R.string.share_file);
    }
    return context.getString(R.string.forward_file);
  }

  /**
   * Never returns null. When the intent has no bundle under the key, a new empty Bundle is
   * returned but not put on the intent, so changes to it are lost unless the caller stores it
   * back.
   */
  @NonNull
  public static Bundle getAutoSendData(Intent intent) {
    Bundle autoSendData = intent.getBundleExtra("AUTO_SEND_DATAS");
    if (autoSendData == null) {
      autoSendData = new Bundle();
    }
    return autoSendData;
  }

  public static void removeAutoSendData(Intent intent) {
    intent.removeExtra("AUTO_SEND_DATAS");
  }
}
