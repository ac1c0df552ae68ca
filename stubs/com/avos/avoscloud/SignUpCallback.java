// Replacement for the LeanCloud SDK callback SignUpCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
