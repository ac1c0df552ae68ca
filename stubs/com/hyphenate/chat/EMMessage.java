// Replacement for the chat SDK's EMMessage: a text or command message with attributes; Parcelable.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage implements Parcelable {
    public enum Type { TXT, CMD }

    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    String msgId, from, to;
    Type type;
    ChatType chatType = ChatType.Chat;
    Direct direct;
    Status status = Status.CREATE;
    long time;
    boolean unread;
    EMMessageBody body;
    EMCallBack callback;
    final Map<String, Object> attributes = new HashMap<String, Object>();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    /**
     * Unlike the SDK, which gives a new message its id and time when it is made, this stub leaves
     * msgId null and time 0 until stamp() fills them.
     */
    public static EMMessage createSendMessage(Type type) {
        EMMessage m = new EMMessage(type, Direct.SEND);
        m.from = EMClient.getInstance().getCurrentUser();
        return m;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage m = new EMMessage(type, Direct.RECEIVE);
        m.to = EMClient.getInstance().getCurrentUser();
        m.unread = true;
        return m;
    }

    /** the copy a recipient's client gets */
    EMMessage received(String sender) {
        EMMessage m = new EMMessage(type, Direct.RECEIVE);
        m.msgId = msgId;
        m.from = sender;
        m.to = to;
        m.chatType = chatType;
        m.time = time;
        m.body = body;
        m.attributes.putAll(attributes);
        m.unread = true;
        m.status = Status.SUCCESS;
        return m;
    }

    void stamp() {
        if (msgId == null) msgId = UUID.randomUUID().toString();
        if (time == 0) time = System.currentTimeMillis();
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgTime(long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** the conversation this message belongs to: the other party of a one-to-one chat, or the group */
    public String getUserName() {
        return chatType == ChatType.Chat && direct == Direct.RECEIVE ? from : to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return time;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public int getIntAttribute(String key, int defaultValue) {
        Object v = attributes.get(key);
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object v = attributes.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public String getStringAttribute(String key) throws HyphenateException {
        Object v = attributes.get(key);
        if (v instanceof String) return (String) v;
        throw new HyphenateException(EMError.ATTRIBUTE_NOT_FOUND, "attribute " + key + " not found");
    }

    @Override
    public String toString() {
        return "msg{id:" + msgId + ", from:" + from + ", to:" + to + ", " + chatType + ", body:" + body + ", attrs:" + attributes + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msgId);
        out.writeString(from);
        out.writeString(to);
        out.writeInt(type.ordinal());
        out.writeInt(chatType.ordinal());
        out.writeInt(direct.ordinal());
        out.writeInt(status.ordinal());
        out.writeLong(time);
        out.writeInt(unread ? 1 : 0);
        out.writeMap(attributes);
        out.writeInt(body == null ? 0 : body instanceof EMCmdMessageBody ? 2 : 1);
        out.writeString(body == null ? null : body.text());
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            String id = in.readString(), from = in.readString(), to = in.readString();
            EMMessage m = new EMMessage(Type.values()[in.readInt()], null);
            m.msgId = id;
            m.from = from;
            m.to = to;
            m.chatType = ChatType.values()[in.readInt()];
            m.direct = Direct.values()[in.readInt()];
            m.status = Status.values()[in.readInt()];
            m.time = in.readLong();
            m.unread = in.readInt() == 1;
            in.readMap(m.attributes, EMMessage.class.getClassLoader());
            int kind = in.readInt();
            String text = in.readString();
            m.body = kind == 2 ? new EMCmdMessageBody(text) : kind == 1 ? new EMTextMessageBody(text) : null;
            return m;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
