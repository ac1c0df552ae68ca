/*
 * Checks authorising one of my published lessons to another user, paid from my balance. choose()
 * seeds me and Bob, publishes the lesson, opens Authorization for Bob and picks the lesson, which
 * prices the grant at ¥2.5. One test pays from a balance of 10 and expects a JoinLesson for Bob
 * with 7.5 left. The other has only 1 and is refused.
 */
package com.bravofen.lessons;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.Authorization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {
    private MLUser me, bob;

    @After
    public void close() {
        // Runs after each test, whether it passed or failed.
        Seed.closeAll();
    }

    /** My published lesson (100 a person) offered to Bob; the lesson is chosen. */
    private Authorization choose(double balance) {
        me = Seed.user("13800000001", "Me", balance);
        bob = Seed.user("13800000002", "Bob", 0);
        Seed.lesson(me, "Java", "100", "1000");
        Seed.login(me);
        Authorization a = Seed.start(Authorization.class, new Intent(RuntimeEnvironment.getApplication(), Authorization.class)
                .putExtra("userId", bob.getObjectId()));
        ListView list = (ListView) a.findViewById(R.id.listviewPersonLesson);
        // The list has to be measured and laid out before getChildAt(0) returns the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.linFolder).performClick();
        assertEquals("¥2.5", ((TextView) a.findViewById(R.id.tvMoney)).getText().toString());
        return a;
    }

    @Test
    public void lessonIsAuthorisedToAUser() {
        Authorization a = choose(10);
        click(a, R.id.linPay);
        idle();
        assertEquals("授权成功", toast());
        assertTrue(a.isFinishing());
        AVObject join = AVStore.all("JoinLesson").get(0);
        assertEquals(bob.getObjectId(), join.getAVObject("user").getObjectId());
        assertEquals(1, join.getInt("type"));
        // 10 less the ¥2.5 grant leaves 7.5 in the stored user.
        assertEquals(7.5, AVStore.get("_User", me.getObjectId()).getDouble("balance"), 0.001);
    }

    @Test
    public void authorisingWithAShortBalanceIsRefused() {
        Authorization a = choose(1);
        click(a, R.id.linPay);
        // A balance of 1 is below 2.5, so no JoinLesson is saved and the screen stays open.
        assertEquals("余额不足", toast());
        assertFalse(a.isFinishing());
        assertEquals(0, AVStore.all("JoinLesson").size());
    }
}
