// Replacement for the LeanCloud SDK callback FunctionCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
