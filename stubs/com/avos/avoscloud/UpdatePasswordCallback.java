// Replacement for the LeanCloud SDK callback UpdatePasswordCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
    public abstract void done(AVException e);
}
