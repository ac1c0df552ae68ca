// Replacement for the LeanCloud SDK callback FollowCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class FollowCallback {
    public abstract void done(AVObject object, AVException e);
}
