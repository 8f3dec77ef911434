/*
 * Classifies an instant message as a bot card by testing its rich text for button tags that carry
 * a robot-type attribute. It returns a BotChatMessage tagged with the card kind, or null when the
 * text is not a recognised card.
 */
package com.cisco.jabber.im.robot;

import android.text.TextUtils;

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage;

public class BotMessageParser
{
  private static String ROBOT_TYPE_PREFIX = "robot-type=\"";

  /**
   * Each pattern must match the whole rich text, and . does not match line terminators, so text
   * spanning several lines matches none of them; robot-type must also precede type="button" after
   * the button tag opens.
   */
  private static String buttonPattern = ".*<button.*robot-type=\"robot-button\".*type=\"button\".*>.*</button>.*";
  private static String openLinkPattern = ".*<button.*robot-type=\"robot-openlink\".*type=\"button\".*>.*</button>.*";
  private static String executeCommandPattern = ".*<button.*robot-type=\"robot-executecommand\".*type=\"button\".*>.*</button>.*";
  private static String submitPattern = ".*<button.*robot-type=\"robot-submit\".*type=\"button\".*>.*</button>.*";

  /**
   * Checks run in a fixed order, so text holding a robot-button and another kind is treated as a
   * button card. Null is returned for empty text, for text without robot-type, or when no pattern
   * matches.
   */
  public static BotChatMessage parse(InstantMessage instantMessage)
  {
    String msg = instantMessage.getRichTextContent();
    if (TextUtils.isEmpty(msg))
      return null;

    if (containsRobotType(msg))
    {
      if (isButton(msg))
        return new BotChatMessage(instantMessage, "BOT_BUTTON_MESSAGE");
      else if (isExecuteCommand(msg))
        return new BotChatMessage(instantMessage, "BOT_COMMAND_MESSAGE");
      else if (isOpenLink(msg))
        return new BotChatMessage(instantMessage, "BOT_LINK_MESSAGE");
      else if (isSubmit(msg))
        return new BotChatMessage(instantMessage, "BOT_SUBMIT_MESSAGE");
    }
    return null;
  }

  /**
   * Plain substring test done before any regular expression runs.
   */
  public static boolean containsRobotType(String msg)
  {
    return msg.contains(ROBOT_TYPE_PREFIX);
  }

  private static boolean isButton(String msg)
  {
    return msg.matches(buttonPattern);
  }

  private static boolean isExecuteCommand(String msg)
  {
    return msg.matches(executeCommandPattern);
  }

  private static boolean isOpenLink(String msg)
  {
    return msg.matches(openLinkPattern);
  }

  private static boolean isSubmit(String msg)
  {
    return msg.matches(submitPattern);
  }
}
