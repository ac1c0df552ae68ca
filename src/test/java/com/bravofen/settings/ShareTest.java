/*
 * Robolectric tests of the text each share button hands out for a company invitation, an article,
 * a mission and a lesson. Each test stores the rows it needs in AVStore and opens the screen,
 * either with intent extras or after posting a sticky EventBus message that the screen reads. It
 * then clicks share and reads the share as the message logged under the ShareAction tag: platform,
 * title text and link. setUp clears ShadowLog because shared() requires exactly one such entry.
 */
package com.bravofen.settings;

import android.content.Intent;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.avos.avoscloud.AVObject;
import com.bravofen.model.Article;
import com.bravofen.model.Lesson;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.LessonActivity;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.message.MsgMission;
import com.bravofen.ui.InviteStaff;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionDetailedActivity;
import com.bravofen.ui.TopicArticle;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private MLUser me;
    private Company company;

    @Before
    public void setUp() {
        company = Seed.company("星光零售");
        me = Seed.user("13800000004", "小张", company);
        Seed.login(me);
        ShadowLog.clear();
    }

    @Test
    public void companyInvitationIsShared() {
        MainActivity main = start(MainActivity.class);
        click(main, R.id.relInviteColleague);
        InviteStaff invite = follow(InviteStaff.class);
        click(invite, R.id.linWechatInvite);
        // The inviter's nickname and the company name appear in the text, and the company id
        // appears in the link.
        assertEquals("WEIXIN 小张邀请你加入企业星光零售 http://www.app.example/company/share/jump?companyId="
                + company.getObjectId(), shared());
    }

    @Test
    public void articleIsShared() {
        Article a = new Article();
        a.setTitle("开店第一课");
        // The article's ADDRESS field is the link that is shared.
        a.put(Article.ADDRESS, "http://www.app.example/article/1");
        AVStore.save(a);
        TopicArticle t = start(TopicArticle.class, new Intent(RuntimeEnvironment.getApplication(), TopicArticle.class)
                .putExtra("articleId", a.getObjectId()).putExtra("title", "开店第一课"));
        click(t, R.id.linShare);
        assertEquals("WEIXIN 开店第一课 http://www.app.example/article/1", shared());
    }

    @Test
    public void missionIsShared() {
        Mission m = new Mission();
        m.setName("新品培训");
        m.put("company", company);
        AVStore.save(m);
        MissionJoinRecord r = new MissionJoinRecord();
        r.setMission(m);
        r.setUser(me);
        AVStore.save(r);
        MsgMission msg = new MsgMission(2457);
        msg.setMissionJoinRecord(r);
        // Sticky, so MissionDetailedActivity, started only afterwards, still receives the message
        // holding the join record.
        EventBus.getDefault().postSticky(msg);
        MissionDetailedActivity d = start(MissionDetailedActivity.class);
        click(d, R.id.ivShareMission);
        assertEquals("WEIXIN 小张邀请你参加任务新品培训 http://www.app.example/wx/mission/jump?missionId=" + m.getObjectId(), shared());
    }

    @Test
    public void lessonIsShared() {
        Lesson l = new Lesson();
        l.put("title", "陈列技巧");
        l.put("belongToUser", me);
        AVStore.save(l);
        Section sec = new Section();
        sec.put("title", "第一节");
        AVStore.save(sec);
        // The chapter ties the section to the lesson; the section's id is expected as cu in the
        // shared link.
        AVObject ch = new AVObject("Chapter");
        ch.put("belongToLesson", l);
        ch.put("sequence", 1);
        ch.put("sections", Arrays.asList(sec));
        AVStore.save(ch);
        MsgSendLesson msg = new MsgSendLesson(102);
        msg.setLessonId(l.getObjectId());
        msg.setPlay(true);
        // Posted before the start so LessonActivity, created afterwards, still finds the lesson id
        // waiting.
        EventBus.getDefault().postSticky(msg);
        LessonActivity a = start(LessonActivity.class);
        click(a, R.id.ivShareLesson);
        // cu is the section id and check_code is the lesson id.
        assertEquals(String.format("WEIXIN 陈列技巧 http://www.app.example/lesson/wap?cu=%s&check_code=%s",
                sec.getObjectId(), l.getObjectId()), shared());
    }

    private static String shared() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, logs.size());
        return logs.get(0).msg;
    }
}
