// Plain stand-in for the LeanCloud SNS SDK (no SNS web login of its own). The app's third-party
// login goes through its share SDK and AVUser.loginWithAuthData, so an activity result carries
// nothing for it to handle.
package com.avos.sns;

import android.content.Intent;

public class SNS {
    public static void onActivityResult(int requestCode, int resultCode, Intent data, SNSType type) {
    }
}
