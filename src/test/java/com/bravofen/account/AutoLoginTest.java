/*
 * Checks auto-login at launch: with a phone and password already stored, Splash logs the user into
 * the backend and chat, writes the login time and version back to the user, and caches the company
 * together with its founder.
 */
package com.bravofen.account;

import com.avos.avoscloud.AVStore;
import com.bravofen.base.MLCache;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void storedPhoneAndPasswordOpenTheMainScreenWithTheCompanyLoaded() {
        // boss founds the company and u belongs to it; the last assertion reads the founder's
        // nickname through the cached company, so the founder has to be fetched along with it.
        MLUser boss = Accounts.user("13800000009", "secret1", 0), u = Accounts.user("13800000001", "secret1", 0);
        Company c = new Company();
        c.setCompanyName("Acme");
        c.setFounder(boss);
        AVStore.save(c);
        u.setCompany(c);
        AVStore.save(u);
        Accounts.login("13800000001", "secret1");
        assertEquals(u.getObjectId(), EMClient.getInstance().getCurrentUser());
        // Reread from the store, so the fields checked must have been saved by the login, not only
        // set on a local object.
        MLUser saved = AVStore.get("_User", u.getObjectId());
        assertNotNull(saved.getLastLoginTime());
        assertNotNull(saved.getString("version"));
        assertEquals("Acme", MLCache.getMyCompany().getCompanyName());
        assertEquals("Tom", MLCache.getMyCompany().getFounder().getNickname());
    }
}
