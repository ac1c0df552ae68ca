// Replacement for the LeanCloud SDK callback FollowCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class FollowCallback {
    public abstract void done(AVObject object, AVException e);
}
