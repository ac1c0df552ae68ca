// Replacement for the chat SDK's EMChatManager: the logged-in user's conversations (kept per user in the process),
// sending through EMServer and handing incoming messages to the registered listeners on the main thread.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, Map<String, EMConversation>> byUser = new HashMap<String, Map<String, EMConversation>>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    private Map<String, EMConversation> conversations() {
        String u = EMClient.getInstance().getCurrentUser();
        Map<String, EMConversation> map = byUser.get(u);
        if (map == null) byUser.put(u, map = new HashMap<String, EMConversation>());
        return map;
    }

    /** command messages are delivered but not kept, as in a conversation they would carry no text */
    public void sendMessage(EMMessage message) {
        message.stamp();
        if (message.type != EMMessage.Type.CMD) saveMessage(message);
        String me = EMClient.getInstance().getCurrentUser();
        if (message.to == null) {
            message.status = EMMessage.Status.SUCCESS;
        } else if (me == null) {
            message.status = EMMessage.Status.FAIL;
        } else {
            // Delivery happens synchronously here, so the callback below runs on the caller's
            // thread before sendMessage returns; the SDK sends in the background.
            message.status = EMServer.deliver(message, me, true) ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
        }
        if (message.callback == null) return;
        if (message.status == EMMessage.Status.SUCCESS) message.callback.onSuccess();
        else message.callback.onError(EMError.GENERAL_ERROR, "message not delivered");
    }

    public synchronized void saveMessage(EMMessage message) {
        message.stamp();
        getConversation(message.getUserName()).add(message);
    }

    public synchronized EMConversation getConversation(String id) {
        Map<String, EMConversation> map = conversations();
        EMConversation c = map.get(id);
        if (c == null) map.put(id, c = new EMConversation(id));
        return c;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new HashMap<String, EMConversation>(conversations());
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation c : conversations().values()) {
            EMMessage m = c.find(msgId);
            if (m != null) return m;
        }
        return null;
    }

    public synchronized void loadAllConversations() {
        conversations();
    }

    /**
     * deleteMessages is ignored: the conversation and its messages are always dropped together,
     * whereas the SDK keeps the stored messages when it is false.
     */
    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return conversations().remove(id) != null;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** messages arriving for the logged-in user: text is kept (unread), then listeners hear of it on the main thread */
    void receive(List<EMMessage> messages) {
        final List<EMMessage> texts = new ArrayList<EMMessage>(), cmds = new ArrayList<EMMessage>();
        for (EMMessage m : messages) {
            if (m.type == EMMessage.Type.CMD) {
                cmds.add(m);
            } else {
                saveMessage(m);
                texts.add(m);
            }
        }
        if (messages.isEmpty()) return;
        EMClient.post(new Runnable() {
            public void run() {
                for (EMMessageListener l : listeners) {
                    if (!texts.isEmpty()) l.onMessageReceived(texts);
                    if (!cmds.isEmpty()) l.onCmdMessageReceived(cmds);
                }
            }
        });
    }
}
