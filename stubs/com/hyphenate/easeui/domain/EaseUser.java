// Replacement for the chat UI kit's EaseUser: a chat user as a profile provider returns it.
package com.hyphenate.easeui.domain;

public class EaseUser {
    private final String username;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
