/*
 * Wraps a native message-viewer callback object, held as a raw pointer, so Java code can call it
 * and native code can reach Java overrides. The no-argument constructor creates the native object
 * and then registers this instance through the director-connect call. Each event method forwards
 * its arguments to the native function of the same name, together with the stored pointer and this
 * instance. delete frees the native object only while this instance owns it, then zeroes the
 * pointer; finalize and swigDirectorDisconnect both end in delete.
 */
package com.cisco.jabber.jcf.commonheadmodule;

import com.cisco.jabber.jcf.servicesframeworkmodule.UnifiedCallback;

public class IMessageViewerCallback extends UnifiedCallback {
  /**
   * True while this instance is responsible for freeing the native object; cleared before the
   * native delete so a second delete cannot free it again.
   */
  private boolean swigCMemOwn;
  /**
   * Address of the native object; it becomes 0 after delete, and the forwarding methods keep
   * passing it afterward.
   */
  private long swigCPtr;

  public IMessageViewerCallback(long cPtr, boolean cMemoryOwn) {
    // The base class receives the pointer converted by the upcast call and always true as its own
    // ownership flag, while this class's flag comes from cMemoryOwn.
    super(CommonHeadModuleJNI.IMessageViewerCallback_SWIGSmartPtrUpcast(cPtr), true);
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public  IMessageViewerCallback() {
    this(CommonHeadModuleJNI.new_IMessageViewerCallback(), true);
    // Runs after this(...) because it needs swigCPtr and swigCMemOwn already set; it registers
    // this object with the native side.
    CommonHeadModuleJNI.IMessageViewerCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public static long getCPtr(IMessageViewerCallback obj) {
    // A null wrapper maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public synchronized void delete() {
    // The zero check makes repeated delete calls harmless: after the first call the pointer is 0
    // and only super.delete runs.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CommonHeadModuleJNI.delete_IMessageViewerCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Runs on every call, including ones that find the pointer already zeroed.
    super.delete();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() {
    delete();
  }

  @Override
  public  String getInterfaceName () {
    // An instance whose class is exactly this one uses the plain entry point, and subclasses use
    // the SwigExplicit entry point, so the native side does not dispatch back into a Java
    // override.
    return (getClass() == IMessageViewerCallback.class) ? CommonHeadModuleJNI.IMessageViewerCallback_getInterfaceName(swigCPtr, this) : CommonHeadModuleJNI.IMessageViewerCallback_getInterfaceNameSwigExplicitIMessageViewerCallback(swigCPtr, this);
  }

  public  void onDownloadFile (String fileID, String domainID) {
    // Every forwarding method follows this pattern and passes the current pointer, which is 0 once
    // delete has run.
    CommonHeadModuleJNI.IMessageViewerCallback_onDownloadFile(swigCPtr, this, fileID, domainID);
  }

  public  void onStopFile (String fileID, String domainID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onStopFile(swigCPtr, this, fileID, domainID);
  }

  public  void onDeclineFile (String fileID, String domainID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onDeclineFile(swigCPtr, this, fileID, domainID);
  }

  public  void onPreviewFile (String fileID, String fileType) {
    CommonHeadModuleJNI.IMessageViewerCallback_onPreviewFile(swigCPtr, this, fileID, fileType);
  }

  public  void onBrowseFile (String fileID, String fileType) {
    CommonHeadModuleJNI.IMessageViewerCallback_onBrowseFile(swigCPtr, this, fileID, fileType);
  }

  public  void onQuoteMessage (String highlightTxt, String id) {
    CommonHeadModuleJNI.IMessageViewerCallback_onQuoteMessage(swigCPtr, this, highlightTxt, id);
  }

  public  void onToggleMessageFlag (String msgID, String domainID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onToggleMessageFlag(swigCPtr, this, msgID, domainID);
  }

  public  void onStartOneToOneConversation (String email) {
    CommonHeadModuleJNI.IMessageViewerCallback_onStartOneToOneConversation(swigCPtr, this, email);
  }

  public  void onResendMessage (String msg, String msgID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onResendMessage(swigCPtr, this, msg, msgID);
  }

  public  void onClickUrlLink (String id, String link) {
    CommonHeadModuleJNI.IMessageViewerCallback_onClickUrlLink(swigCPtr, this, id, link);
  }

  public  void onClickCallMeEmoticon (String link) {
    CommonHeadModuleJNI.IMessageViewerCallback_onClickCallMeEmoticon(swigCPtr, this, link);
  }

  public  void onDeleteMessage (String msg, String msgID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onDeleteMessage(swigCPtr, this, msg, msgID);
  }

  public  void onClickReaderReceipts () {
    CommonHeadModuleJNI.IMessageViewerCallback_onClickReaderReceipts(swigCPtr, this);
  }

  public  void onLongPressMessage (String msg) {
    CommonHeadModuleJNI.IMessageViewerCallback_onLongPressMessage(swigCPtr, this, msg);
  }

  public  void onFileThumbnailReady (String id, String path, long fileSize, boolean isFailedLoad) {
    // Also passes the file size in a long and a flag that is true when loading failed.
    CommonHeadModuleJNI.IMessageViewerCallback_onFileThumbnailReady(swigCPtr, this, id, path, fileSize, isFailedLoad);
  }

  public  void onRefreshECMFile (String fileID, String domainID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onRefreshECMFile(swigCPtr, this, fileID, domainID);
  }

  public  void onCopyECMFileLink (String fileID, String domainID) {
    CommonHeadModuleJNI.IMessageViewerCallback_onCopyECMFileLink(swigCPtr, this, fileID, domainID);
  }

  public  void onDismissContactDetails () {
    CommonHeadModuleJNI.IMessageViewerCallback_onDismissContactDetails(swigCPtr, this);
  }

  public  void onShowContactDetails (String contactAddress, int x, int y, int width, int height) {
    // The contact address is passed with a rectangle given as x, y, width and height.
    CommonHeadModuleJNI.IMessageViewerCallback_onShowContactDetails(swigCPtr, this, contactAddress, x, y, width, height);
  }

  public  void releaseChatWebviewFocus () {
    CommonHeadModuleJNI.IMessageViewerCallback_releaseChatWebviewFocus(swigCPtr, this);
  }

  public  void onChatViewMove () {
    CommonHeadModuleJNI.IMessageViewerCallback_onChatViewMove(swigCPtr, this);
  }

  public  void onChatViewHeightChange (int height) {
    CommonHeadModuleJNI.IMessageViewerCallback_onChatViewHeightChange(swigCPtr, this, height);
  }

  public  void onShowContactProfile (String contactAddress) {
    CommonHeadModuleJNI.IMessageViewerCallback_onShowContactProfile(swigCPtr, this, contactAddress);
  }

  public  void onRobotMessageAction (String messageId, String buttonId, String conversationId) {
    CommonHeadModuleJNI.IMessageViewerCallback_onRobotMessageAction(swigCPtr, this, messageId, buttonId, conversationId);
  }

  public  void onReceiveMessagesHtml (String messagesHtml) {
    CommonHeadModuleJNI.IMessageViewerCallback_onReceiveMessagesHtml(swigCPtr, this, messagesHtml);
  }

  @Override
  protected void swigDirectorDisconnect() {
    // Clearing ownership first means delete only zeroes the pointer and calls the base delete,
    // without freeing the native object.
    swigCMemOwn = false;
    delete();
  }

  @Override
  public  void swigReleaseOwnership() {
    swigCMemOwn = false;
    // From here on delete will not free the native object, and the native side is told the same.
    CommonHeadModuleJNI.IMessageViewerCallback_change_ownership(this, swigCPtr, false);
  }

  @Override
  public  void swigTakeOwnership() {
    // From here on delete frees the native object, and the native side is told so.
    swigCMemOwn = true;
    CommonHeadModuleJNI.IMessageViewerCallback_change_ownership(this, swigCPtr, true);
  }

}
