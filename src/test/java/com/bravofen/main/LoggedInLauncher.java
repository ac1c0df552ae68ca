package com.bravofen.main;

import com.bravofen.AppLauncher;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.util.ShareReferanceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app launcher after a former log-in: seeds a user 13800000001 / secret (-Dlaunch.admin=true: the admin of company
 * "Acme"), stores the log-in as the app does, then runs AppLauncher (same options). Not picked up by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoggedInLauncher {
    @Test
    public void launch() throws Exception {
        boolean admin = Boolean.getBoolean("launch.admin");
        Seed.user("13800000001", "Tom", admin ? Seed.company("Acme") : null, admin ? 1 : 0);
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        ShareReferanceUtils share = new ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER");
        share.setStringValue("user", "13800000001");
        share.setStringValue("pass", "secret");
        new AppLauncher().launch();
    }
}
