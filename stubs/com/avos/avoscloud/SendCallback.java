// Replacement for the LeanCloud SDK callback SendCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SendCallback {
    public abstract void done(AVException e);
}
