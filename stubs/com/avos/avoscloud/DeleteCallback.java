// Replacement for the LeanCloud SDK callback DeleteCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
