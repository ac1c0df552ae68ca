/*
 * Tests collecting a lesson from its page and following its teacher from the details fragment.
 * open stores a lesson with an intro and owner, logs in as the second user and opens the page. It
 * also sets the teacher and me fields, which the follow test reads later.
 */
package com.bravofen.lessons;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.bravofen.R;
import com.bravofen.fragment.LessonDetailsFragment;
import com.bravofen.model.MLUser;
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
public class LessonPageTest {
    private MLUser teacher, me;

    @After
    public void close() {
        Seed.closeAll();
    }

    private LessonActivity open() {
        teacher = Seed.user("13800000001", "Teacher", 0);
        me = Seed.user("13800000002", "Me", 0);
        // The lesson is saved directly rather than through Seed.lesson, so it can carry an intro
        // for the details fragment.
        AVObject lesson = Seed.save("Lesson", "title", "Java", "intro", "Basics of Java", "belongToUser", teacher, "status", 1);
        Seed.login(me);
        return Seed.openLesson(lesson);
    }

    @Test
    public void lessonIsCollectedAndUncollected() throws Exception {
        LessonActivity a = open();
        // The first tap stores one LessonLike and selects the icon; the second tap deletes it;
        // each tap shows its own toast.
        click(a, R.id.ivCollectLesson);
        assertEquals("收藏课程成功", toast());
        assertTrue(a.findViewById(R.id.ivCollectLesson).isSelected());
        assertEquals(1, AVStore.all("LessonLike").size());
        click(a, R.id.ivCollectLesson);
        assertEquals("已取消收藏课程", toast());
        assertEquals(0, AVStore.all("LessonLike").size());
    }

    @Test
    public void detailsShowTheTeacherWhoIsFollowedAndUnfollowed() throws Exception {
        LessonActivity a = open();
        View details = Seed.fragment(a, LessonDetailsFragment.class).getView();
        assertEquals("Basics of Java", ((TextView) details.findViewById(R.id.tvIntro)).getText().toString());
        assertEquals("Teacher", ((TextView) details.findViewById(R.id.tvUserName)).getText().toString());
        Button follow = (Button) details.findViewById(R.id.btnFollow);
        // idle lets the follow request finish before the button text and stored followees are
        // read.
        follow.performClick();
        com.bravofen.Robo.idle();
        assertEquals("已关注", follow.getText().toString());
        // followeeQuery for me must count 1 followee after following and 0 after unfollowing.
        assertEquals(1, AVUser.followeeQuery(me.getObjectId(), MLUser.class).find().size());
        follow.performClick();
        com.bravofen.Robo.idle();
        assertEquals("关注", follow.getText().toString());
        assertEquals(0, AVUser.followeeQuery(me.getObjectId(), MLUser.class).find().size());
    }
}
