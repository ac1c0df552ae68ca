// Replacement for the LeanCloud SDK callback SendCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SendCallback {
    public abstract void done(AVException e);
}
