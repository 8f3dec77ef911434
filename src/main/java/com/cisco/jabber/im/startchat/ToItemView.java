/*
 * Chip for a chosen contact that shows the contact's avatar. When no cached avatar image exists, a
 * mask showing the contact's initials covers it. The child views are only looked up in
 * onFinishInflate, so bind must be called after inflation.
 */
package com.cisco.jabber.im.startchat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.system.widgets.AvatarLayout;

public class ToItemView extends FrameLayout
{
  private AvatarLayout avatarLayout;
  private TextView maskView;

  public ToItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * When not ready, the mask's background and text are applied again on every call, because a
   * recycled view may carry another contact's text.
   */
  private void setMaskText(boolean isReady, String name)
  {
    if (isReady)
    {
      maskView.setVisibility(View.INVISIBLE);
    }
    else
    {
      maskView.setVisibility(View.VISIBLE);
      maskView.setBackgroundResource(R.drawable.start_chat_to_item_mask);
      maskView.setText(name);
    }
  }

  public void bind(Contact item)
  {
    String image = AvatarLoader.getCachedAvatarPath(item);

    avatarLayout.setAvatar(item);

    // A null or empty cached path counts as not ready, so the initials mask is shown.
    setMaskText(!TextUtils.isEmpty(image), ContactUtils.getInitials(item));
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    avatarLayout = (AvatarLayout)findViewById(R.id.avatar);
    maskView = (TextView)findViewById(R.id.mask);
    // The avatar description is cleared and the presence indicator hidden once, at inflation, not
    // on each bind.
    avatarLayout.clearAvatarDescription();
    avatarLayout.getPresenceView().setVisibility(View.INVISIBLE);
  }
}
