/*
 * Bridge object exposed to page JavaScript as BotLoader. Each JavascriptInterface method wraps its
 * string argument in a BotMessage tagged with the matching card type name. It then posts that
 * message to the main thread, where the single listener receives it. BotMessage is Parcelable so
 * the listener can put it into an Intent.
 */
package com.cisco.jabber.im.robot;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

// Access via Javascript "BotLoader.[xxxx]" where xxx is the process
@Keep
public class BotJSLoader
{
  /**
   * Intent extra key under which a BotMessage is returned as a result.
   */
  public static final String ACTION = "Action";

  public static class BotMessage implements Parcelable
  {
    public static final Parcelable.Creator<BotMessage> CREATOR = new Parcelable.Creator<BotMessage>()
    {
      @Override
      public BotMessage createFromParcel(Parcel in)
      {
        return new BotMessage(in);
      }

      @Override
      public BotMessage[] newArray(int size)
      {
        return new BotMessage[size];
      }
    };

    public String type;
    public String value;
    // When set, the detail page shows a loading state for a short time before it finishes.
    boolean delayFinish = true;

    public BotMessage(String type, String value)
    {
      super();

      this.type = type;
      this.value = value;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; delayFinish is not parcelled,
     * so a message read back always keeps its initial value true.
     */
    protected BotMessage(Parcel in)
    {
      this.type = in.readString();
      this.value = in.readString();
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
      parcel.writeString(type);
      parcel.writeString(value);
    }
  }

  public interface OnBotMessageListener
  {
    void onBotMessage(BotMessage botMessage);
  }

  /**
   * Tied to the main looper because WebView calls JavascriptInterface methods on a background
   * thread, while listeners touch views.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private OnBotMessageListener listener;

  BotJSLoader(OnBotMessageListener listener)
  {
    this.listener = listener;
  }

  /**
   * The listener null check happens when the posted task runs on the main thread, not at call
   * time.
   */
  private void process(final BotMessage botMessage)
  {
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener != null)
          listener.onBotMessage(botMessage);
      }
    });

  }

  /**
   * Each bridge method tags the message with the same type name the parser uses for that card
   * kind.
   */
  @JavascriptInterface
  public void processExecuteCmd(String msg)
  {
    process(new BotMessage("BOT_COMMAND_MESSAGE", msg));
  }

  @JavascriptInterface
  public void processButton(String msg)
  {
    process(new BotMessage("BOT_BUTTON_MESSAGE", msg));
  }

  @JavascriptInterface
  public void processOpenLink(String msg)
  {
    process(new BotMessage("BOT_LINK_MESSAGE", msg));
  }

  @JavascriptInterface
  public void processSubmit(String msg)
  {
    process(new BotMessage("BOT_SUBMIT_MESSAGE", msg));
  }
}
