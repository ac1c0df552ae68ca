// Replacement for the chat SDK's EMOptions: client settings (only the group-exit one changes this replacement's work).
package com.hyphenate.chat;

public class EMOptions {
    boolean acceptInvitationAlways = true, requireAck, requireDeliveryAck, chatroomOwnerLeave = true, deleteMessagesAsExitGroup = true,
            autoAcceptGroupInvitation = true;
    String restServer, imServer;
    int imPort;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setRestServer(String value) {
        restServer = value;
    }

    public void setIMServer(String value) {
        imServer = value;
    }

    public void setImPort(int value) {
        imPort = value;
    }

    public void allowChatroomOwnerLeave(boolean value) {
        chatroomOwnerLeave = value;
    }

    public void setDeleteMessagesAsExitGroup(boolean value) {
        deleteMessagesAsExitGroup = value;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }
}
