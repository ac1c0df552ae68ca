// Replacement for the chat SDK's hosted service: the in-process chat server (accounts, groups with members, blocked users
// and applications, contacts, blacklists, message delivery with offline queues). The client classes work over it.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.hyphenate.chat.EMError.*;

public final class EMServer {
    private static final class Account {
        String nickname;
        final Set<String> blacklist = new HashSet<String>(), contacts = new HashSet<String>();
    }

    private static final class Group {
        String id, owner, name, desc;
        int maxUsers;
        boolean isPublic, membersOnly;
        final List<String> members = new ArrayList<String>();
        final Set<String> blocked = new HashSet<String>();
        final Map<String, String> applications = new LinkedHashMap<String, String>();
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private static final Map<String, List<EMMessage>> offline = new HashMap<String, List<EMMessage>>();
    private static long lastGroupId;

    private EMServer() {
    }

    public static synchronized void reset() {
        accounts.clear();
        groups.clear();
        offline.clear();
    }

    public static synchronized boolean register(String username, String password, String nickname) {
        if (username == null || accounts.containsKey(username)) return false;
        Account a = new Account();
        a.nickname = nickname;
        accounts.put(username, a);
        return true;
    }

    public static synchronized boolean hasAccount(String username) {
        return accounts.containsKey(username);
    }

    /** the account signed in on another device (206), or was removed (207): its client here is cut off */
    public static synchronized void signOff(String username, boolean removed) {
        if (removed) accounts.remove(username);
        EMClient.getInstance().disconnected(username, removed ? 207 : 206);
    }

    public static synchronized String createGroup(String owner, String name, String desc, int maxUsers, boolean isPublic) {
        return create(owner, name, desc, maxUsers, isPublic, true, null);
    }

    public static synchronized void addMembers(String groupId, List<String> usernames) {
        Group g = groups.get(groupId);
        if (g == null) throw new IllegalArgumentException("no group " + groupId);
        for (String u : usernames) {
            if (add(g, u)) event(u, g, EMGroupManager.ADDED, g.owner, null);
        }
    }

    public static synchronized void removeMember(String groupId, String username) {
        Group g = groups.get(groupId);
        if (g == null) throw new IllegalArgumentException("no group " + groupId);
        if (g.members.remove(username)) event(username, g, EMGroupManager.REMOVED, null, null);
    }

    /** a message from the service itself; with no sender it comes from "admin" */
    public static void sendText(String from, String to, boolean toGroup, String text, Map<String, Object> attrs) {
        send(EMMessage.Type.TXT, new EMTextMessageBody(text), from, to, toGroup, attrs);
    }

    public static void sendCmd(String from, String to, boolean toGroup, String action, Map<String, Object> attrs) {
        send(EMMessage.Type.CMD, new EMCmdMessageBody(action), from, to, toGroup, attrs);
    }

    private static void send(EMMessage.Type type, EMMessageBody body, String from, String to, boolean toGroup, Map<String, Object> attrs) {
        EMMessage m = new EMMessage(type, EMMessage.Direct.SEND);
        m.to = to;
        m.chatType = toGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat;
        m.body = body;
        if (attrs != null) m.attributes.putAll(attrs);
        m.stamp();
        deliver(m, from == null ? "admin" : from, false);
    }

    // ---- used by the client classes ----

    /** delivers m as sent by `from`; false when a group message has no such group or (from a client) a non-member sender */
    static synchronized boolean deliver(EMMessage m, String from, boolean fromClient) {
        List<String> to = new ArrayList<String>();
        if (m.chatType == EMMessage.ChatType.GroupChat) {
            Group g = groups.get(m.to);
            if (g == null || fromClient && !g.members.contains(from)) return false;
            for (String u : g.members) if (!u.equals(from)) to.add(u);
        } else {
            to.add(m.to);
        }
        EMClient client = EMClient.getInstance();
        for (String u : to) {
            Account a = accounts.get(u);
            if (a != null && a.blacklist.contains(from)) continue;
            EMMessage r = m.received(from);
            if (u.equals(client.getCurrentUser())) {
                client.chatManager().receive(Collections.singletonList(r));
            } else {
                List<EMMessage> box = offline.get(u);
                if (box == null) offline.put(u, box = new ArrayList<EMMessage>());
                box.add(r);
            }
        }
        return true;
    }

    /**
     * puts the user online and hands over the messages kept while offline. The app's chat passwords are hidden
     * placeholders that differ between register and login, so the account is trusted from the backend log-in.
     */
    static synchronized List<EMMessage> login(String user, String password) throws HyphenateException {
        if (!accounts.containsKey(user)) throw new HyphenateException(USER_NOT_FOUND, "user not found");
        EMClient.getInstance().online(user);
        List<EMMessage> box = offline.remove(user);
        return box == null ? new ArrayList<EMMessage>() : box;
    }

    static synchronized boolean setNick(String user, String nick) {
        Account a = accounts.get(user);
        if (a != null) a.nickname = nick;
        return a != null;
    }

    static synchronized List<String> blacklist(String user) {
        Account a = accounts.get(user);
        return a == null ? new ArrayList<String>() : new ArrayList<String>(a.blacklist);
    }

    static synchronized void saveBlacklist(String user, List<String> names) throws HyphenateException {
        Set<String> b = account(user).blacklist;
        b.clear();
        b.addAll(names);
    }

    static synchronized void befriend(String user, String other) throws HyphenateException {
        account(user).contacts.add(other);
        account(other).contacts.add(user);
    }

    static synchronized void checkAccount(String user) throws HyphenateException {
        account(user);
    }

    static synchronized List<String> joinedGroups(String user) {
        List<String> ids = new ArrayList<String>();
        for (Group g : groups.values()) if (g.members.contains(user)) ids.add(g.id);
        return ids;
    }

    static synchronized boolean fill(EMGroup e) {
        Group g = groups.get(e.getGroupId());
        if (g == null) return false;
        e.set(g.owner, g.name, g.desc, g.isPublic, g.membersOnly, new ArrayList<String>(g.members));
        return true;
    }

    static synchronized String create(String owner, String name, String desc, int maxUsers, boolean isPublic,
                                      boolean membersOnly, String[] members) {
        Group g = new Group();
        g.id = String.valueOf(lastGroupId = Math.max(lastGroupId + 1, System.currentTimeMillis()));
        g.owner = owner;
        g.name = name;
        g.desc = desc;
        g.maxUsers = maxUsers;
        g.isPublic = isPublic;
        g.membersOnly = membersOnly;
        g.members.add(owner);
        groups.put(g.id, g);
        if (members != null) addMembers(g.id, Arrays.asList(members));
        return g.id;
    }

    static synchronized void join(String groupId, String user) throws HyphenateException {
        Group g = group(groupId);
        if (g.members.contains(user)) throw new HyphenateException(GROUP_ALREADY_JOINED, "already a member");
        if (g.membersOnly || !g.isPublic || g.blocked.contains(user)) throw new HyphenateException(GROUP_PERMISSION_DENIED, "the group needs an application");
        room(g);
        add(g, user);
    }

    static synchronized void apply(String groupId, String user, String reason) throws HyphenateException {
        Group g = group(groupId);
        if (g.members.contains(user)) throw new HyphenateException(GROUP_ALREADY_JOINED, "already a member");
        if (g.blocked.contains(user)) throw new HyphenateException(GROUP_PERMISSION_DENIED, "blocked in this group");
        g.applications.put(user, reason);
        event(g.owner, g, EMGroupManager.APPLIED, user, reason);
    }

    static synchronized void accept(String groupId, String user, String by) throws HyphenateException {
        Group g = group(groupId);
        account(user);
        if (!g.members.contains(user)) room(g);
        add(g, user);
        event(user, g, EMGroupManager.ACCEPTED, by, null);
    }

    static synchronized void decline(String groupId, String user, String by, String reason) throws HyphenateException {
        Group g = group(groupId);
        g.applications.remove(user);
        event(user, g, EMGroupManager.DECLINED, by, reason);
    }

    static synchronized void leave(String groupId, String user) throws HyphenateException {
        Group g = group(groupId);
        if (user.equals(g.owner)) throw new HyphenateException(GROUP_PERMISSION_DENIED, "the owner cannot leave the group");
        if (!g.members.remove(user)) throw new HyphenateException(GROUP_NOT_JOINED, "not a member");
    }

    static synchronized void destroy(String groupId, String by) throws HyphenateException {
        Group g = group(groupId);
        if (!by.equals(g.owner)) throw new HyphenateException(GROUP_PERMISSION_DENIED, "only the owner can destroy the group");
        groups.remove(groupId);
        for (String u : g.members) if (!u.equals(by)) event(u, g, EMGroupManager.DESTROYED, null, null);
    }

    static synchronized void remove(String groupId, String user, boolean block) throws HyphenateException {
        Group g = group(groupId);
        if (user.equals(g.owner)) throw new HyphenateException(GROUP_PERMISSION_DENIED, "the owner cannot be removed");
        boolean was = g.members.remove(user);
        if (!was && !block) throw new HyphenateException(GROUP_NOT_JOINED, "not a member");
        if (block) g.blocked.add(user);
        if (was) event(user, g, EMGroupManager.REMOVED, null, null);
    }

    static synchronized void changeName(String groupId, String name) throws HyphenateException {
        group(groupId).name = name;
    }

    private static Group group(String id) throws HyphenateException {
        Group g = groups.get(id);
        if (g == null) throw new HyphenateException(GROUP_INVALID_ID, "group " + id + " does not exist");
        return g;
    }

    private static Account account(String user) throws HyphenateException {
        Account a = accounts.get(user);
        if (a == null) throw new HyphenateException(USER_NOT_FOUND, "user " + user + " not found");
        return a;
    }

    private static void room(Group g) throws HyphenateException {
        if (g.maxUsers > 0 && g.members.size() >= g.maxUsers) throw new HyphenateException(GROUP_MEMBERS_FULL, "the group is full");
    }

    private static boolean add(Group g, String user) {
        g.applications.remove(user);
        g.blocked.remove(user);
        if (g.members.contains(user)) return false;
        g.members.add(user);
        return true;
    }

    private static void event(String user, Group g, int kind, String who, String reason) {
        EMClient.getInstance().groupManager().onServerEvent(user, g.id, g.name, kind, who, reason);
    }
}
