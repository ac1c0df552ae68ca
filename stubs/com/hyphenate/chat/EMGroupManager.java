// Replacement for the chat SDK's EMGroupManager: the logged-in user's groups (a cache of EMServer's groups the user
// belongs to) and group operations on EMServer; group events reach the listeners on the main thread.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite, EMGroupStylePublicJoinNeedApproval, EMGroupStylePublicOpenJoin
    }

    public static class EMGroupOptions {
        public int maxUsers = 200;
        public EMGroupStyle style = EMGroupStyle.EMGroupStylePrivateOnlyOwnerInvite;
    }

    static final int ADDED = 1, REMOVED = 2, DESTROYED = 3, APPLIED = 4, ACCEPTED = 5, DECLINED = 6;
    private final Map<String, EMGroup> cache = new LinkedHashMap<String, EMGroup>(), known = new HashMap<String, EMGroup>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

    public EMGroup getGroup(String groupId) {
        synchronized (cache) {
            return cache.get(groupId);
        }
    }

    public List<EMGroup> getAllGroups() {
        synchronized (cache) {
            return new ArrayList<EMGroup>(cache.values());
        }
    }

    /**
     * This fetches from EMServer and can throw, whereas the SDK's loadAllGroups reads the groups
     * from the local database.
     */
    public void loadAllGroups() throws HyphenateException {
        getJoinedGroupsFromServer();
    }

    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        List<String> ids = EMServer.joinedGroups(EMClient.getInstance().requireUser());
        synchronized (cache) {
            cache.keySet().retainAll(ids);
        }
        for (String id : ids) sync(id);
        return getAllGroups();
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        EMClient.getInstance().requireUser();
        EMGroup g = sync(groupId);
        if (g == null) throw new HyphenateException(EMError.GROUP_INVALID_ID, "group " + groupId + " does not exist");
        return g;
    }

    /**
     * The invitation reason is ignored here; the SDK sends it to the invited members.
     */
    public EMGroup createGroup(String groupName, String desc, String[] members, String reason, EMGroupOptions options)
            throws HyphenateException {
        EMGroupStyle style = options.style;
        String id = EMServer.create(EMClient.getInstance().requireUser(), groupName, desc, options.maxUsers,
                style == EMGroupStyle.EMGroupStylePublicOpenJoin || style == EMGroupStyle.EMGroupStylePublicJoinNeedApproval,
                style != EMGroupStyle.EMGroupStylePublicOpenJoin, members);
        return sync(id);
    }

    public void joinGroup(String groupId) throws HyphenateException {
        EMServer.join(groupId, EMClient.getInstance().requireUser());
        sync(groupId);
    }

    public void applyJoinToGroup(String groupId, String reason) throws HyphenateException {
        EMServer.apply(groupId, EMClient.getInstance().requireUser(), reason);
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        EMServer.leave(groupId, EMClient.getInstance().requireUser());
        drop(groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        EMServer.destroy(groupId, EMClient.getInstance().requireUser());
        drop(groupId);
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        EMClient.getInstance().requireUser();
        EMServer.remove(groupId, username, false);
        sync(groupId);
    }

    public void blockUser(String groupId, String username) throws HyphenateException {
        EMClient.getInstance().requireUser();
        EMServer.remove(groupId, username, true);
        sync(groupId);
    }

    public void changeGroupName(String groupId, String changedGroupName) throws HyphenateException {
        EMClient.getInstance().requireUser();
        EMServer.changeName(groupId, changedGroupName);
        sync(groupId);
    }

    public void acceptApplication(String username, String groupId) throws HyphenateException {
        EMServer.accept(groupId, username, EMClient.getInstance().requireUser());
        sync(groupId);
    }

    public void declineApplication(String username, String groupId, String reason) throws HyphenateException {
        EMServer.decline(groupId, username, EMClient.getInstance().requireUser(), reason);
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    /** refreshes the one copy of the group in place (listed only while the user is a member); null if the group is gone */
    private EMGroup sync(String groupId) {
        EMGroup g;
        synchronized (cache) {
            g = known.get(groupId);
            if (g == null) known.put(groupId, g = new EMGroup(groupId));
        }
        boolean exists = EMServer.fill(g);
        boolean member = exists && g.getMembers().contains(EMClient.getInstance().getCurrentUser());
        synchronized (cache) {
            if (member) cache.put(groupId, g);
            else cache.remove(groupId);
        }
        return exists ? g : null;
    }

    private void drop(String groupId) {
        synchronized (cache) {
            cache.remove(groupId);
        }
        if (EMClient.getInstance().getOptions().deleteMessagesAsExitGroup) {
            EMClient.getInstance().chatManager().deleteConversation(groupId, true);
        }
    }

    void clear() {
        synchronized (cache) {
            cache.clear();
            known.clear();
        }
    }

    /** an EMServer event for `user`; only the logged-in user's client hears it */
    void onServerEvent(final String user, final String groupId, final String groupName, final int kind, final String who, final String reason) {
        if (user == null || !user.equals(EMClient.getInstance().getCurrentUser())) return;
        EMClient.post(new Runnable() {
            public void run() {
                if (!user.equals(EMClient.getInstance().getCurrentUser())) return;
                if (kind == REMOVED || kind == DESTROYED) drop(groupId);
                else sync(groupId);
                for (EMGroupChangeListener l : listeners) {
                    switch (kind) {
                        case ADDED: l.onAutoAcceptInvitationFromGroup(groupId, groupName, who); break;
                        case REMOVED: l.onUserRemoved(groupId, groupName); break;
                        case DESTROYED: l.onGroupDestroyed(groupId, groupName); break;
                        case APPLIED: l.onApplicationReceived(groupId, groupName, who, reason); break;
                        case ACCEPTED: l.onApplicationAccept(groupId, groupName, who); break;
                        default: l.onApplicationDeclined(groupId, groupName, who, reason);
                    }
                }
            }
        });
    }
}
