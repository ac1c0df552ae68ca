/*
 * Checks the daily check-in screen. A first check-in shows today's gold and a reward dialog, and
 * switches the labels to checked-in with a one-day streak. It also stores 1 gold and 20 experience
 * on the user and writes one SignRecord, and the help button opens the help screen. When a
 * SignRecord for the user is already stored, the screen opens as checked in and its button cannot
 * be tapped.
 */
package com.bravofen.rest;


import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;
import com.bravofen.model.SignRecord;
import com.bravofen.ui.Sign;
import com.bravofen.ui.SignHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

    @Test
    public void checkInGivesTodaysGold() {
        MLUser me = Seed.user("13800000001", "Tom", null);
        Seed.login("13800000001");
        Sign s = start(Sign.class);
        assertEquals("+1 金币", text(s, R.id.tvTodayGold));
        click(s, R.id.linSign);
        // The dialog must hold both the success text and the gold awarded.
        assertNotNull(Robo.find(Robo.dialog(), "打卡成功"));
        assertNotNull(Robo.find(Robo.dialog(), "+ 1金币"));
        assertEquals("今日已打卡", text(s, R.id.tvSign));
        assertEquals("已连续打卡1天", text(s, R.id.tvHadBeenSign));
        // Reloaded from the store so the saved reward is checked rather than the in-memory user.
        MLUser saved = AVStore.get("_User", me.getObjectId());
        assertEquals(1, saved.getGold());
        assertEquals(20, saved.getExperience());
        assertEquals(1, AVStore.all("SignRecord").size());
        click(s, R.id.llRightContainer);
        follow(SignHelp.class);
    }

    @Test
    public void secondCheckInTheSameDayIsRefused() {
        MLUser me = Seed.user("13800000001", "Tom", null);
        // Saved before the screen opens, so the screen finds a check-in for the user.
        SignRecord today = new SignRecord();
        today.setUser(me);
        today.setGold(1);
        AVStore.save(today);
        Seed.login("13800000001");
        Sign s = start(Sign.class);
        assertEquals("今日已打卡", text(s, R.id.tvSign));
        assertFalse(s.findViewById(R.id.linSign).isClickable());
    }
}
