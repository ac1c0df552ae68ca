/*
 * Checks the online user list: two users with set last-login times must appear newest first with
 * name and intro, and tapping a row opens that user's profile with the user's id and nickname as
 * extras.
 */
package com.bravofen.rest;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.OnlineLoverActivity;
import com.bravofen.ui.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoverTest {

    /**
     * Saved again so the intro and last-login time reach the store the list reads.
     */
    private static MLUser user(String phone, String nick, String intro, long loggedIn) {
        MLUser u = Seed.user(phone, nick, null);
        u.setIntro(intro);
        u.setLastLoginTime(new Date(loggedIn));
        AVStore.save(u);
        return u;
    }

    @Test
    public void listsUsersLatestLoginFirstAndOpensAProfile() {
        user("13800000001", "Tom", "hello", 1000);
        // Logged in at 5000 ms against Tom's 1000, so Amy must come first; her empty intro is not
        // checked.
        MLUser amy = user("13800000002", "Amy", "", 5000);
        ListView list = (ListView) start(OnlineLoverActivity.class).findViewById(R.id.lvOnLine);
        // A ListView creates its row views only on layout, so the list is measured and laid out at
        // 1080 × 1920 before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        assertEquals("Amy", row(list, 0, R.id.tvuserName));
        assertEquals("Tom", row(list, 1, R.id.tvuserName));
        assertEquals("hello", row(list, 1, R.id.tvUserMood));
        // Row 0 is Amy, so the profile screen must receive her object id and nickname.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Intent next = follow(UserProfile.class).getIntent();
        assertEquals(amy.getObjectId(), next.getStringExtra("userId"));
        assertEquals("Amy", next.getStringExtra("nickname"));
    }

    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }
}
