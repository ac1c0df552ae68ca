// Replacement for the chat SDK's EMMessageBody: base of message bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
    abstract String text();
}
