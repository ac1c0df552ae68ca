// Replacement for the LeanCloud SDK callback AVMobilePhoneVerifyCallback (backend stand-in in stubs/com/avos).
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback {
    public abstract void done(AVException e);
}
