// Replacement for the LeanCloud SDK callback RefreshCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class RefreshCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
