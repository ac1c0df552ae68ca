// Replacement for the LeanCloud SDK callback FindCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(java.util.List<T> list, AVException e);
}
