package app.conference;

import com.cisco.jabber.jcf.conversationservicemodule.ConversationService;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationServiceCapabilities;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;

import app.service.ServiceComponent;

/**
 * Component to expose {@link ConversationService} and
 * {@link ConversationManager}
 * as a canonical source of {@link ConversationService}
 */
public class ConversationServiceManager extends ServiceComponent<ConversationService> {
    private ConversationManager conversationManager;

    public ConversationServiceManager(final JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void initialize() {
        payload = SFHelper.getConversationService();
        conversationManager = new ConversationManager(payload);
        conversationManager.registerServiceObserver();
    }

    public ConversationWrapper getConversationWrapper(long conversationId) {
        return getConversationManager().getConversationWrapper(conversationId);
    }

    public ConversationServiceCapabilities getCapabilities() {
        return payload.getCapabilities();
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    private final TypingState typingState = new TypingState();

    /** Whether the other party of a chat is typing now. */
    public TypingState getTypingState() {
        return typingState;
    }

    public static class TypingState {
        /** The other party of a one-to-one chat is typing. */
        public boolean isOtherUserTyping() {
            for (IMConversation conversation : JcfServiceManager.getInstance().getImServiceManager()
                    .getInstantMessageManager().getP2pConversations()) {
                if (conversation.getRemoteTyping()) {
                    return true;
                }
            }
            return false;
        }

        /** The other party of a chat is typing while the user is in a call. */
        public boolean isOtherUserTypingCalling() {
            return JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isInCall()
                    && isOtherUserTyping();
        }
    }
}
