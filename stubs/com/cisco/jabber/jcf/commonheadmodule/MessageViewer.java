// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.commonheadmodule;

import com.cisco.jabber.jcf.servicesframeworkmodule.UnifiedCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat view's controller. It keeps which conversation is shown, the focus and the timestamp
 * style, and turns requests from the page into calls on the registered callbacks
 * (IMessageViewerCallback). A request is a JSON object {"method": name of a callback method,
 * "params": [its arguments]}.
 */
public class MessageViewer {
    private final List<UnifiedCallback> callbacks = new ArrayList<>();
    private long handle;
    private boolean ownsHandle;
    private boolean initialized;
    private IResourceLoader resourceLoader;
    private IBrowserAdapter browserAdapter;
    private String conversationUri = "";
    private String messageId = "";
    private String focusedTopic = "";
    private boolean inFocus;
    private String bottomTopic = "";
    private String timestampFormat = "";

    public MessageViewer(long handle, boolean ownsHandle) {
        this.handle = handle;
        this.ownsHandle = ownsHandle;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        handle = 0;
        ownsHandle = false;
        callbacks.clear();
        resourceLoader = null;
        browserAdapter = null;
    }

    public synchronized void initialize() {
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void registerMessageViewerCallback(UnifiedCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregisterMessageViewerCallback(UnifiedCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized void setResourceLoader(IResourceLoader loader) {
        resourceLoader = loader;
    }

    public synchronized void setBrowserAdapter(IBrowserAdapter adapter) {
        browserAdapter = adapter;
    }

    public synchronized void loadConversation(String uri, String scrollToMessageId) {
        conversationUri = uri == null ? "" : uri;
        messageId = scrollToMessageId == null ? "" : scrollToMessageId;
        bottomTopic = "";
    }

    public synchronized String getConversationUri() {
        return conversationUri;
    }

    public synchronized void goToBottom(String topicId) {
        bottomTopic = topicId == null ? "" : topicId;
    }

    public synchronized void setMessageViewerInFocus(boolean focused, String topicId) {
        inFocus = focused;
        focusedTopic = topicId == null ? "" : topicId;
    }

    public synchronized boolean isInFocus() {
        return inFocus;
    }

    public synchronized void updateTimestampFormatStyle(String format, boolean showSeconds, int offset) {
        timestampFormat = format == null ? "" : format;
    }

    public synchronized String getTimestampFormatStyle() {
        return timestampFormat;
    }

    /**
     * Calls the named callback method with the given arguments on every registered callback. A request
     * that is not JSON or names no such method is ignored.
     */
    public void handleJSRequest(String request) {
        String name;
        JSONArray params;
        try {
            JSONObject json = new JSONObject(request);
            name = json.getString("method");
            params = json.optJSONArray("params");
        } catch (JSONException | NullPointerException e) {
            return;
        }
        int count = params == null ? 0 : params.length();
        List<UnifiedCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(callbacks);
        }
        for (UnifiedCallback callback : copy) {
            Method target = callbackMethod(callback, name, count);
            if (target == null) {
                continue;
            }
            Object[] args = new Object[count];
            Class<?>[] types = target.getParameterTypes();
            try {
                for (int i = 0; i < count; i++) {
                    args[i] = argument(types[i], params, i);
                }
                target.invoke(callback, args);
            } catch (JSONException | IllegalAccessException e) {
                return;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }

    /**
     * The public on... (or release...) method of the callback with that name and number of arguments.
     */
    private static Method callbackMethod(UnifiedCallback callback, String name, int count) {
        if (!name.startsWith("on") && !name.startsWith("release")) {
            return null;
        }
        // Looked up on the nearest public class, so the call is allowed even when the callback's own
        // class is not public; the override still runs.
        Class<?> type = callback.getClass();
        while (!java.lang.reflect.Modifier.isPublic(type.getModifiers())) {
            type = type.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && method.getReturnType() == void.class) {
                return method;
            }
        }
        return null;
    }

    private static Object argument(Class<?> type, JSONArray params, int index) throws JSONException {
        if (type == int.class) {
            return params.getInt(index);
        }
        if (type == long.class) {
            return params.getLong(index);
        }
        if (type == boolean.class) {
            return params.getBoolean(index);
        }
        return params.isNull(index) ? null : params.getString(index);
    }
}
