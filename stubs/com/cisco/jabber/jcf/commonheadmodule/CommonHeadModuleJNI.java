// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.commonheadmodule;

import com.cisco.jabber.jcf.servicesframeworkmodule.UnifiedCallback;

/**
 * Entry points behind IMessageViewerCallback (whose instances come in as UnifiedCallback). A new
 * callback gets a handle; the viewer calls the Java object directly, so linking and ownership need no
 * bookkeeping. The callback methods are the base
 * behaviour of an interface the client implements: they do nothing unless the client overrides them.
 */
public final class CommonHeadModuleJNI {
    private static long nextHandle = 1;

    private CommonHeadModuleJNI() {
    }

    public static synchronized long new_IMessageViewerCallback() {
        return nextHandle++;
    }

    public static void IMessageViewerCallback_director_connect(UnifiedCallback self, long handle,
            boolean ownsMemory, boolean weakGlobal) {
    }

    public static void delete_IMessageViewerCallback(long handle) {
    }

    public static long IMessageViewerCallback_SWIGSmartPtrUpcast(long handle) {
        return handle;
    }

    public static void IMessageViewerCallback_change_ownership(UnifiedCallback self, long handle,
            boolean takeOwnership) {
    }

    public static String IMessageViewerCallback_getInterfaceName(long handle, UnifiedCallback self) {
        return "IMessageViewerCallback";
    }

    public static String IMessageViewerCallback_getInterfaceNameSwigExplicitIMessageViewerCallback(long handle,
            UnifiedCallback self) {
        return "IMessageViewerCallback";
    }

    public static void IMessageViewerCallback_onDownloadFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onStopFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onDeclineFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onPreviewFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onBrowseFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onQuoteMessage(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onToggleMessageFlag(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onResendMessage(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onClickUrlLink(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onDeleteMessage(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onRefreshECMFile(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onCopyECMFileLink(long handle, UnifiedCallback self, String first,
            String second) {
    }

    public static void IMessageViewerCallback_onStartOneToOneConversation(long handle, UnifiedCallback self, String value) {
    }

    public static void IMessageViewerCallback_onClickCallMeEmoticon(long handle, UnifiedCallback self, String value) {
    }

    public static void IMessageViewerCallback_onLongPressMessage(long handle, UnifiedCallback self, String value) {
    }

    public static void IMessageViewerCallback_onShowContactProfile(long handle, UnifiedCallback self, String value) {
    }

    public static void IMessageViewerCallback_onReceiveMessagesHtml(long handle, UnifiedCallback self, String value) {
    }

    public static void IMessageViewerCallback_onClickReaderReceipts(long handle, UnifiedCallback self) {
    }

    public static void IMessageViewerCallback_onDismissContactDetails(long handle, UnifiedCallback self) {
    }

    public static void IMessageViewerCallback_releaseChatWebviewFocus(long handle, UnifiedCallback self) {
    }

    public static void IMessageViewerCallback_onChatViewMove(long handle, UnifiedCallback self) {
    }

    public static void IMessageViewerCallback_onFileThumbnailReady(long handle, UnifiedCallback self, String id,
            String path, long fileSize, boolean isFailedLoad) {
    }

    public static void IMessageViewerCallback_onShowContactDetails(long handle, UnifiedCallback self,
            String contactAddress, int x, int y, int width, int height) {
    }

    public static void IMessageViewerCallback_onChatViewHeightChange(long handle, UnifiedCallback self,
            int height) {
    }

    public static void IMessageViewerCallback_onRobotMessageAction(long handle, UnifiedCallback self,
            String messageId, String buttonId, String conversationId) {
    }
}
