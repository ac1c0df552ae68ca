package com.bravofen.account;

import com.avos.avoscloud.AVStore;
import com.bravofen.base.MLCache;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void storedPhoneAndPasswordOpenTheMainScreenWithTheCompanyLoaded() {
        MLUser boss = Accounts.user("13800000009", "secret1", 0), u = Accounts.user("13800000001", "secret1", 0);
        Company c = new Company();
        c.setCompanyName("Acme");
        c.setFounder(boss);
        AVStore.save(c);
        u.setCompany(c);
        AVStore.save(u);
        launch("13800000001", "secret1");
        follow(MainActivity.class);
        assertEquals(u.getObjectId(), EMClient.getInstance().getCurrentUser());
        MLUser saved = AVStore.get("_User", u.getObjectId());
        assertNotNull(saved.getLastLoginTime());
        assertNotNull(saved.getString("version"));
        assertEquals("Acme", MLCache.getMyCompany().getCompanyName());
        assertEquals("Tom", MLCache.getMyCompany().getFounder().getNickname());
    }

    private static void launch(String phone, String pwd) {
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        ShareReferanceUtils share = new ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER");
        share.setStringValue("user", phone);
        share.setStringValue("pass", pwd);
        start(Splash.class);
    }
}
