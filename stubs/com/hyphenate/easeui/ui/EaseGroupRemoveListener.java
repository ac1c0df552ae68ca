// Replacement for the chat UI kit's EaseGroupRemoveListener: hears only that the user left a group (removed or destroyed).
package com.hyphenate.easeui.ui;

import com.hyphenate.EMGroupChangeListener;

public abstract class EaseGroupRemoveListener implements EMGroupChangeListener {
    public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
    }

    public void onInvitationDeclined(String groupId, String invitee, String reason) {
    }

    public void onInvitationAccepted(String groupId, String invitee, String reason) {
    }

    public void onAutoAcceptInvitationFromGroup(String groupId, String groupName, String inviter) {
    }

    public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
    }

    public void onApplicationAccept(String groupId, String groupName, String accepter) {
    }

    public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
    }
}
