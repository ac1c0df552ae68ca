/*
 * Listener contract for chat, contact and lover events. Two methods take no argument, and the rest
 * receive a string, a Hyphenate EMMessage, or, for onContactAdded, a list of strings.
 */
package com.bravofen.ease.utils;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface MolianContactInterface {
    void onNewRecommend();

    void onNewCustomazition();

    void onCallLiked(String s);

    void onLovertRefused(String s);

    void onNewLike(EMMessage emMessage);

    void onLoverAgreed(EMMessage emMessage);

    void onLoverInvited(EMMessage emMessage);

    void onDisableUser(String s);

    void onChatApplyAgree(String s);

    void onLoverDeleted(EMMessage emMessage);

    void onContactInvited(EMMessage emMessage);

    void onContactAgreed(String s);

    void onContactRefused(String s);

    void onContactDeleted(String s);

    void onContactAdded(List<String> list);

    void onForbiddenUser(String s);

    void onChatConversationDelete(String s);

}
