// Replacement for the LeanCloud SDK callback CountCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
