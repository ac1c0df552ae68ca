// Replacement for the LeanCloud SDK callback SignUpCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
