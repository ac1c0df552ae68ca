// Replacement for the LeanCloud SDK callback LogInCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
