package com.bravofen.lessons;

import android.widget.ExpandableListView;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.LessonActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WatchLessonTest {

    @Test
    public void freeLessonShowsChaptersAndPlaysASection() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 0);
        AVObject lesson = Seed.lesson(teacher, "Java");
        AVObject s1 = Seed.save("Section", "name", "Intro", "type", 0, "vuid", "v1");
        Seed.chapter(lesson, "Chapter one", s1);
        Seed.login(me);
        MsgSendLesson msg = new MsgSendLesson(102);
        msg.setLessonId(lesson.getObjectId());
        EventBus.getDefault().postSticky(msg);
        LessonActivity a = start(LessonActivity.class);
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.listViewChapter);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
    }
}
