/*
 * Tests MissionDetailedActivity for a member, opened either from the main screen's list after
 * joining or from a company page without joining. seed() stores an admin, his company, a member
 * and a mission with one lesson. It also stores a chat group created through EMServer, whose id
 * goes into the mission's hxGroupId. seed() fills the c, u and mission fields the tests read.
 * openFromCompanyPage() runs seed(), logs in as the member and clicks the company page's first
 * mission. The tests cover the classroom chat, applying with and without a reason, and the
 * classroom's refusal to a non-joined member.
 */
package com.bravofen.missions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionDetailedActivity;
import com.hyphenate.chat.EMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {
    private Company c;
    private MLUser u;
    private AVObject mission;

    private void seed() {
        MLUser boss = Seed.user("13800000001", "老板", null, 1);
        c = Seed.company(boss, "星河科技");
        u = Seed.user("13800000002", "小王", c, 0);
        mission = Seed.mission("销售特训", c, boss, -1, 5);
        // The returned group id is saved on the mission before the lesson is added. The chat test
        // compares it with the userId extra of the chat intent.
        String group = EMServer.createGroup(boss.getObjectId(), "销售特训", "", 200, false);
        mission.put("hxGroupId", group);
        AVStore.save(mission);
        Seed.lesson(mission, "谈判技巧", -1, 2, 0);
    }

    /** The company page lists its missions; a member opens one he has not joined. */
    private MissionDetailedActivity openFromCompanyPage() throws Exception {
        seed();
        Seed.login(u, false);
        CompanyActivity page = start(CompanyActivity.class, new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class)
                .putExtra("companyId", c.getObjectId()));
        ((RecyclerView) page.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        Robo.idle();
        return follow(MissionDetailedActivity.class);
    }

    @Test
    public void joinedMemberSeesLessonsAndEntersTheClassroomChat() throws Exception {
        seed();
        Seed.join(mission, u, null, 1, 10);
        MainActivity main = Seed.login(u, false);
        ((RecyclerView) main.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        Robo.idle();
        MissionDetailedActivity detail = follow(MissionDetailedActivity.class);
        String shown = Robo.texts(detail);
        assertTrue(shown.contains("销售特训") && shown.contains("谈判技巧") && shown.contains("参加方式: 在线学习"));
        assertTrue(shown.contains("签到 20 积分"));
        click(detail, R.id.btnSchoolroom);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals(mission.getString("hxGroupId"), chat.getIntent().getStringExtra("userId"));
        // The classroom opens the chat with chatType 2 and the mission's group id passed as
        // userId.
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
    }

    @Test
    public void memberAppliesWithAReason() throws Exception {
        MissionDetailedActivity detail = openFromCompanyPage();
        // The reason is typed into the dialog's field before its button is pressed. The next test
        // presses the button with the field empty and expects a refusal and no record.
        click(detail, R.id.tvJoin);
        ((EditText) Robo.dialog().findViewById(R.id.etDialog)).setText("想学谈判");
        Robo.dialog().findViewById(R.id.ivDialogBtn).performClick();
        assertTrue(Seed.toastIs("申请参加任务成功"));
        // Once the application is stored the join button is hidden. Exactly one MissionApplyRecord
        // must carry the typed remark and the member as user.
        assertFalse(detail.findViewById(R.id.tvJoin).isShown());
        List<AVObject> applies = AVStore.all("MissionApplyRecord");
        assertEquals(1, applies.size());
        assertEquals("想学谈判", applies.get(0).getString("remark"));
        assertEquals(u.getObjectId(), applies.get(0).getAVObject("user").getObjectId());
    }

    @Test
    public void applyingWithoutAReasonIsRefused() throws Exception {
        MissionDetailedActivity detail = openFromCompanyPage();
        click(detail, R.id.tvJoin);
        Robo.dialog().findViewById(R.id.ivDialogBtn).performClick();
        Robo.idle();
        assertEquals("请输入申请理由", Robo.toast());
        assertTrue(AVStore.all("MissionApplyRecord").isEmpty());
    }

    @Test
    public void classroomIsClosedToMembersWhoHaveNotJoined() throws Exception {
        MissionDetailedActivity detail = openFromCompanyPage();
        click(detail, R.id.btnSchoolroom);
        assertEquals("非该企业成员不能进入同学群", Robo.toast());
    }
}
