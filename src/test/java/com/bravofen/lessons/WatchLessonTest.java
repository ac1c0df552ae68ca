/*
 * Tests playing a mission lesson and recording progress on its sign record. It seeds a lesson with
 * one chapter of two video sections, and a mission and MissionLesson open from an hour ago to an
 * hour ahead. It also seeds the user's join record and a MissionLessonSign at progress 0. It then
 * posts a sticky MsgSendLesson 103 carrying the sign with play set, and starts LessonActivity.
 * Tapping a section must hide the play icon, store one MissionProgressRecord and raise the sign's
 * progress to 50.
 */
package com.bravofen.lessons;

import android.view.View;
import android.widget.ExpandableListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.LessonActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WatchLessonTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    @Test
    public void missionLessonPlaysSectionsAndRecordsProgress() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 0);
        AVObject lesson = Seed.lesson(teacher, "Java");
        AVObject s1 = Seed.save("Section", "name", "Intro", "type", 0, "vuid", "v1");
        AVObject s2 = Seed.save("Section", "name", "Loops", "type", 0, "vuid", "v2");
        Seed.chapter(lesson, "Chapter one", s1, s2);
        Date now = new Date();
        // Plus or minus 3600000 ms is one hour on each side of now, so the test runs inside the
        // mission's window.
        AVObject mission = Seed.save("Mission", "name", "Training", "startTime", new Date(now.getTime() - 3600000),
                "endTime", new Date(now.getTime() + 3600000));
        AVObject ml = Seed.save("MissionLesson", "lesson", lesson, "belongToMission", mission,
                "startTime", new Date(now.getTime() - 3600000), "endTime", new Date(now.getTime() + 3600000));
        Seed.save("MissionJoinRecord", "belongToMission", mission, "user", me, "isJoin", 1, "progress", 0);
        AVObject sign = Seed.save("MissionLessonSign", "belongToMissionLesson", ml, "user", me, "progress", 0);
        Seed.login(me);

        // The message carries a new MissionLessonSign holding only the stored sign's id and the
        // MissionLesson read back from AVStore.
        MissionLessonSign mls = new MissionLessonSign();
        mls.setObjectId(sign.getObjectId());
        mls.setBelongToMissionLesson(AVStore.<com.bravofen.model.MissionLesson>get("MissionLesson", ml.getObjectId()));
        MsgSendLesson msg = new MsgSendLesson(103);
        msg.setMissionLessonSign(mls);
        msg.setPlay(true);
        EventBus.getDefault().postSticky(msg);
        LessonActivity a = Seed.start(LessonActivity.class);
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.listViewChapter);
        // Both sections must appear as children of the single chapter group.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Taps flat list position 1, with id 0 and no row view.
        list.performItemClick(null, 1, 0);
        // Two idle passes let work queued by the first pass run as well.
        idle();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(1, AVStore.all("MissionProgressRecord").size());
        // 50 matches one of the two sections: 1 / 2 = 50%.
        assertEquals(50, AVStore.get("MissionLessonSign", sign.getObjectId()).getInt("progress"));
    }
}
