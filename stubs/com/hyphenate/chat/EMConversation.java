// Replacement for the chat SDK's EMConversation: the messages with one user or group, with unread counts.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String id;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String id) {
        this.id = id;
    }

    public String conversationId() {
        return id;
    }

    /**
     * Inferred from any stored group message or a known group with this id, unlike the SDK, where
     * the conversation's type is fixed.
     */
    public synchronized boolean isGroup() {
        for (EMMessage m : messages) if (m.chatType == EMMessage.ChatType.GroupChat) return true;
        return EMClient.getInstance().groupManager().getGroup(id) != null;
    }

    synchronized void add(EMMessage m) {
        EMMessage old = find(m.msgId);
        if (old != null) messages.remove(old);
        messages.add(m);
    }

    synchronized EMMessage find(String msgId) {
        for (EMMessage m : messages) if (m.msgId.equals(msgId)) return m;
        return null;
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) if (m.unread) n++;
        return n;
    }

    public synchronized void markMessageAsRead(String msgId) {
        EMMessage m = find(msgId);
        if (m != null) m.unread = false;
    }
}
