// Replacement for the LeanCloud SDK callback RequestMobileCodeCallback (part of the backend replacement in stubs/com/avos).
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
