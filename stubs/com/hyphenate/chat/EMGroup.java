// Replacement for the chat SDK's EMGroup: the client's copy of a group, refreshed in place from EMServer.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String id;
    private volatile String owner, name, description;
    private volatile boolean isPublic, membersOnly;
    private volatile List<String> members = new ArrayList<String>();

    EMGroup(String id) {
        this.id = id;
    }

    void set(String owner, String name, String description, boolean isPublic, boolean membersOnly, List<String> members) {
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.isPublic = isPublic;
        this.membersOnly = membersOnly;
        this.members = members;
    }

    public String getGroupId() {
        return id;
    }

    public String getGroupName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    /** owner included */
    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public String getDescription() {
        return description;
    }

    public int getAffiliationsCount() {
        return members.size();
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }

    /** group messages are never blocked: nothing in this replacement blocks them */
    public boolean isMsgBlocked() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
