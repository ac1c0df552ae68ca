/*
 * Tests joining a lesson from its page: free, paid with enough balance, and paid with too little.
 * open gives the lesson one chapter with a video section and opens its page through
 * Seed.openLesson. Each test then checks the toast, the JoinLesson records and the balances.
 */
package com.bravofen.lessons;

import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.JoinLessonSelect;
import com.bravofen.ui.LessonActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinLessonTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    private LessonActivity open(AVObject lesson) {
        // The lesson must already be stored, since openLesson posts its object id.
        Seed.chapter(lesson, "Chapter one", Seed.save("Section", "name", "Intro", "type", 0, "vuid", "v1"));
        return Seed.openLesson(lesson);
    }

    @Test
    public void freeLessonIsJoinedWithoutPaying() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 0);
        // With prices "0" and "0", tapping join must succeed straight away, with no payment
        // screen.
        AVObject lesson = Seed.lesson(teacher, "Java", "0", "0");
        Seed.login(me);
        LessonActivity a = open(lesson);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutJoin).getVisibility());
        click(a, R.id.layoutJoin);
        assertEquals("参加成功", toast());
        assertEquals(View.GONE, a.findViewById(R.id.layoutJoin).getVisibility());
        assertEquals(1, AVStore.all("JoinLesson").size());
        // Joining raises the lesson's joinCount from nothing to 1 and hides the join button.
        assertEquals(1, AVStore.get("Lesson", lesson.getObjectId()).getInt("joinCount"));
    }

    @Test
    public void paidLessonIsBoughtFromTheBalance() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 50);
        // With prices "30" and "300", paying from a balance of 50 must leave 50 - 30 = 20 and give
        // the teacher 0 + 30 = 30.
        AVObject lesson = Seed.lesson(teacher, "Java", "30", "300");
        Seed.login(me);
        click(open(lesson), R.id.layoutJoin);
        JoinLessonSelect select = Seed.follow(JoinLessonSelect.class);
        click(select, R.id.linPay);
        assertEquals("参加成功", toast());
        assertTrue(select.isFinishing());
        assertEquals(20, AVStore.get("_User", me.getObjectId()).getDouble("balance"), 0.001);
        assertEquals(30, AVStore.get("_User", teacher.getObjectId()).getDouble("balance"), 0.001);
        assertEquals(1, AVStore.all("JoinLesson").size());
    }

    @Test
    public void paidLessonIsRefusedWhenTheBalanceIsShort() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 10);
        // A balance of 10 is below 30, so the purchase is refused, the balance stays 10, and no
        // JoinLesson is stored.
        AVObject lesson = Seed.lesson(teacher, "Java", "30", "300");
        Seed.login(me);
        click(open(lesson), R.id.layoutJoin);
        JoinLessonSelect select = Seed.follow(JoinLessonSelect.class);
        click(select, R.id.linPay);
        assertEquals("余额不足", toast());
        assertEquals(10, AVStore.get("_User", me.getObjectId()).getDouble("balance"), 0.001);
        assertEquals(0, AVStore.all("JoinLesson").size());
    }
}
