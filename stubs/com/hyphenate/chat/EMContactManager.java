// Replacement for the chat SDK's EMContactManager: contact invitations and the blacklist, kept on EMServer
// (a blacklisted sender's messages are not delivered).
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
    private volatile List<String> blacklist = new ArrayList<String>();

    public void acceptInvitation(String username) throws HyphenateException {
        EMServer.befriend(EMClient.getInstance().requireUser(), username);
    }

    /**
     * Only checks the login and that the inviter's account exists; unlike the SDK, no decline
     * reaches the inviter.
     */
    public void declineInvitation(String username) throws HyphenateException {
        EMClient.getInstance().requireUser();
        EMServer.checkAccount(username);
    }

    public List<String> getBlackListFromServer() throws HyphenateException {
        return EMServer.blacklist(EMClient.getInstance().requireUser());
    }

    public void saveBlackList(List<String> usernames) throws HyphenateException {
        EMServer.saveBlacklist(EMClient.getInstance().requireUser(), usernames);
        blacklist = new ArrayList<String>(usernames);
    }

    public List<String> getBlackListUsernames() {
        return new ArrayList<String>(blacklist);
    }
}
