package app.conference;

import com.cisco.jabber.jcf.conversationservicemodule.ConversationService;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationServiceCapabilities;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;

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
}
