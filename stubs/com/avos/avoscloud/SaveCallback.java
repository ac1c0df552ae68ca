// Replacement for the LeanCloud SDK callback SaveCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
