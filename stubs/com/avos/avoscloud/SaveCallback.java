// Replacement for the LeanCloud SDK callback SaveCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
