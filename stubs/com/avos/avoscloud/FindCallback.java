// Replacement for the LeanCloud SDK callback FindCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(java.util.List<T> list, AVException e);
}
