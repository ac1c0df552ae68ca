// Replacement for the LeanCloud SDK callback GetCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
