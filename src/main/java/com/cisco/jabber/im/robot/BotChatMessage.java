/*
 * Wraps an incoming instant message whose rich text holds robot-typed buttons. It keeps the
 * message's plain and rich text and a card type name chosen by BotMessageParser. buildHtml turns
 * the rich text into a standalone page. getScript picks the JavaScript that, once run against that
 * page, reads the card's controls and calls the BotLoader bridge. The card type name must be one
 * of the four names the switch in getScript handles, or no script comes back.
 */
package com.cisco.jabber.im.robot;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.service.im.data.InstantParticipantMsg;

public class BotChatMessage extends InstantParticipantMsg<InstantMessage>
{
  /**
   * JavaScript helper that formats a Date as a UTC yyyy-mm-ddThh:mm:ss string, padding each field
   * below 10 with a leading zero; the month test uses 9, so month index 8 becomes "09" while index
   * 9 prints as 10.
   */
  private static String toUtcDateTimeScript =
    "function toUTCDateTimeString(date) {" +
    //UTC yyyy-mm-ddThh:mm:ss
    "var yyyy = date.getUTCFullYear(); " +
    //note! getUTCMonth starts from 0
    "var mm = date.getUTCMonth() < 9 ? \"0\" + (date.getUTCMonth() + 1) : (date.getUTCMonth() + 1); " +
    "var dd = date.getUTCDate() < 10 ? \"0\" + date.getUTCDate() : date.getUTCDate(); " +

    "var hh = date.getUTCHours() < 10 ? \"0\" + date.getUTCHours() : date.getUTCHours(); " +
    "var min = date.getUTCMinutes() < 10 ? \"0\" + date.getUTCMinutes() : date.getUTCMinutes(); " +
    "var ss = date.getUTCSeconds() < 10 ? \"0\" + date.getUTCSeconds() : date.getUTCSeconds(); " +
    "return \"\".concat(yyyy).concat('-').concat(mm).concat('-').concat(dd).concat('T').concat(hh).concat(':').concat(min).concat(':').concat(ss); " +
    "};";

  // Collects the named fields of a form into a JSON string.
  private static String formDataScript =
    "function getFormData( form ) {" +
    "var obj = {}; " +
    "if (form) {" +
    "var elements = form.elements; " +
    "for( var i = 0; i < elements.length; ++i ) {" +
    "var element = elements[i]; " +
    "var name = element.name; " +
    "if (name) {" +
    "var type = element.type; " +
    "if (type == 'datetime-local') {" +
    "var date_string = element.value; " +
    "var date = new Date(date_string); " +
    "obj[name] = toUTCDateTimeString(date); " +
    "} else if (type == 'radio') {" +
    "if (element.checked) {" +
    "obj[name] = element.value; " +
    "} " +
    "} else if (type == 'checkbox') {" +
    "if (element.checked) {" +
    "if (obj[name]) {" +
    "obj[name] += \";\" + element.value; " +
    "} else {" +
    "obj[name] = element.value; " +
    "} " +
    "} " +
    "} else {" +
    "obj[name] = element.value; " +
    "} " +
    "} " +
    "} " +
    "} " +
    // Convert object to portable string.
    "return JSON.stringify( obj ); " +
    "};";

  /**
   * Built once from the two helpers plus a handler on the first robot-submit button that
   * serialises the first form on the page and passes the JSON to processSubmit. getFormData skips
   * unnamed elements, converts datetime-local values to UTC text, keeps only the checked radio of
   * a group, and joins checked checkboxes that share a name with ';', so values a and b give
   * "a;b".
   */
  private static final String submitScript =
    "javascript: " +
    "var robSubmitBtn = document.querySelector('button[robot-type=\"robot-submit\" ]');" +
    "var form = document.forms[0];" +
    toUtcDateTimeScript +
    formDataScript +
    "robSubmitBtn.onclick = function(){ BotLoader.processSubmit(getFormData(form));}";

  /**
   * Card type name from the parser; it selects the script in getScript and is returned unchanged
   * by getTypeName.
   */
  private final String messageType;
  private String plainText;
  private String richText;

  /**
   * Both text forms are copied out of the message once, here, and the fields are not refreshed
   * afterwards.
   */
  BotChatMessage(InstantMessage instantMessage, String cardType)
  {
    super(instantMessage);

    messageType = cardType;
    plainText = instantMessage.getPlainTextContent();
    richText = instantMessage.getRichTextContent();
  }

  private String getRichText()
  {
    return richText;
  }

  @Override
  public String getDisplayText(Context context)
  {
    // Returns the plain-text form, so the card's markup never appears as display text; the context
    // is not used.
    return plainText;
  }

  @NonNull
  @Override
  public IChatMsg.MessageTypes getType()
  {
    // Every bot card reports BOT_BUTTON_MESSAGE whatever its messageType; the specific card kind
    // is only available through getTypeName.
    return IChatMsg.MessageTypes.BOT_BUTTON_MESSAGE;
  }

  /**
   * Wraps the rich text in an XHTML-IM html element with an XHTML body, giving a complete page
   * that a WebView can load directly.
   */
  public String buildHtml()
  {
    return "<html xmlns=\"http://jabber.org/protocol/xhtml-im\"><body xmlns=\"http://www.w3.org/1999/xhtml\">" +
      getRichText() +
      "</body></html>";
  }

  /**
   * Returns a javascript: script for messageType, or null for any other name; its selectors rely
   * on the same robot-type attributes the parser matched. Button and link scripts call the bridge
   * as soon as they run, while command and submit scripts may instead attach click handlers.
   */
  public String getScript()
  {
    switch (messageType)
    {
      case "BOT_BUTTON_MESSAGE":

        // Details:
        // robBtn           = HTML Button
        // robMsg           = Value of the button's robot-message attribute.
        // BotLoader        = Bridge to Java.
        return "javascript: " +
          "var robBtn = document.querySelector('button[robot-type=\"robot-button\" ]'); " +
          "var robMsg = robBtn.getAttribute('robot-message'); " +
          "BotLoader.processButton(robMsg);";

      case "BOT_COMMAND_MESSAGE":

        // With exactly one execute-command button, the value of the element just before it is sent
        // at once; with several, each button gets a click handler that sends the value of its own
        // preceding element.
        return "javascript: " +
          "var robBtns = document.querySelectorAll('button[robot-type=\"robot-executecommand\" ]');" +
          "if(robBtns && robBtns.length >0){" +
          "if(robBtns.length == 1){" +
          "var command = robBtns[0].previousElementSibling.value;" +
          "BotLoader.processExecuteCmd(command);" +
          "}else{ for(var btn in robBtns){ " +
          "robBtns[btn].onclick = function(){var command = this.previousElementSibling.value; BotLoader.processExecuteCmd(command);}" +
          "}" +
          "}" +
          "};";

      // Sends the value of the first element named openlink as soon as the script runs, without
      // waiting for a click.
      case "BOT_LINK_MESSAGE":

        // robLinkBtn       = Button
        // robOpenLink      = Entry field named "openlink" holding the link
        // BotLoader        = Bridge to Java.
        return "javascript: " +
          "var robLinkBtn = document.querySelector('button[robot-type=\"robot-openlink\" ]');" +
          "var robOpenLink = document.getElementsByName('openlink')[0];" +
          "var link = robOpenLink.value;" +
          "BotLoader.processOpenLink(link);";

      case "BOT_SUBMIT_MESSAGE":
        // Shared constant, because the submit script does not depend on the message content.
        return submitScript;
    }
    return null;
  }

  public String getTypeName()
  {
    return messageType;
  }
}
