// Replacement for the LeanCloud SDK callback GetCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
