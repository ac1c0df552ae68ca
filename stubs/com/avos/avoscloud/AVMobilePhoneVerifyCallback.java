// Replacement for the LeanCloud SDK callback AVMobilePhoneVerifyCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback {
    public abstract void done(AVException e);
}
