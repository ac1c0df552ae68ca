/*
 * Tests the admin's mission management screens. manage() seeds a mission with a description, one
 * tag and one lesson. It adds one member joined by user and phone, and one invitee known only by
 * phone and joinName. It then logs in as the admin and opens MissionManageActivity from the main
 * screen's first mission. addCell() clicks the last cell of the participant grid and picks a
 * dialog option by its label. The tests check the overview and detail texts, the roster's counts
 * and reminder, and the MissionJoinRecord made by adding from a phone number or the company
 * directory.
 */
package com.bravofen.missions;

import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionAddUserByPhoneActivity;
import com.bravofen.ui.MissionManageActivity;
import com.bravofen.ui.MissionManageDetaileActivity;
import com.bravofen.ui.MissionManageUserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissionManageTest {
    private AVObject mission;
    private MLUser u;

    /** The admin opens his company's running mission (one member joined, one invited by phone) from the task overview. */
    private MissionManageActivity manage() throws Exception {
        // The admin is created without a company, and the company is then made with him. Only the
        // member is given c directly.
        MLUser boss = Seed.user("13800000001", "老板", null, 1);
        Company c = Seed.company(boss, "星河科技");
        u = Seed.user("13800000002", "小王", c, 0);
        mission = Seed.mission("销售特训", c, boss, -1, 5);
        mission.put("description", "提升成交率");
        mission.put("classifyTags", Arrays.asList("销售"));
        AVStore.save(mission);
        Seed.lesson(mission, "谈判技巧", -1, 2, 0);
        Seed.join(mission, u, "13800000002", 1, 0);
        // A record with no user and isJoin 0 stands for the invitee. This is what makes the roster
        // read 2 invited, 1 joined and 1 not joined.
        AVObject invited = Seed.join(mission, null, "13900000003", 0, 0);
        invited.put("joinName", "老李");
        AVStore.save(invited);
        MainActivity main = Seed.login(boss, true);
        ((RecyclerView) main.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        Robo.idle();
        return follow(MissionManageActivity.class);
    }

    private static void addCell(MissionManageActivity a, String way) {
        GridView grid = (GridView) a.findViewById(R.id.gvUser);
        // addCell always uses the last adapter position, so the add option is expected in the
        // grid's final cell. That position is passed as both position and id.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, last);
        Robo.idle();
        Robo.clickInDialog(way);
    }

    @Test
    public void adminSeesLessonsParticipantsAndDetails() throws Exception {
        MissionManageActivity a = manage();
        String shown = Robo.texts(a);
        assertTrue(shown.contains("【内训任务】销售特训") && shown.contains("(2人)") && shown.contains("谈判技巧"));
        click(a, R.id.layoutMission);
        String detail = Robo.texts(follow(MissionManageDetaileActivity.class));
        assertTrue(detail.contains("【内训任务】销售特训") && detail.contains("提升成交率") && detail.contains("销售"));
    }

    @Test
    public void rosterShowsWhoJoinedAndRemindsTheOthers() throws Exception {
        click(manage(), R.id.layoutUser);
        MissionManageUserListActivity roster = follow(MissionManageUserListActivity.class);
        String shown = Robo.texts(roster);
        assertTrue(shown.contains("学员统计：已邀请2人，其中1人已参加，1人未参加"));
        assertTrue(shown.contains("老李") && shown.contains("未参加") && shown.contains("已参加"));
        click(roster, R.id.tvNotifyNoJoinMember);
        assertTrue(Seed.toastIs("提醒已发送"));
    }

    @Test
    public void addingAParticipantByPhone() throws Exception {
        addCell(manage(), "按手机号添加");
        MissionAddUserByPhoneActivity add = follow(MissionAddUserByPhoneActivity.class);
        click(add, R.id.tvAdd);
        // Clicking add with both fields empty is refused with a toast before anything is typed.
        assertEquals("请填完整信息", Robo.toast());
        Robo.type(add, R.id.etPhone, "13700000004");
        Robo.type(add, R.id.etName, "小赵");
        click(add, R.id.tvAdd);
        assertTrue(Seed.toastIs("添加成功"));
        assertTrue(add.isFinishing());
        // The loop ORs over every join record, so the test passes if any one record has this
        // phone, this name and isJoin 0, in whatever order they are returned.
        boolean found = false;
        for (AVObject r : AVStore.all("MissionJoinRecord"))
            found |= "13700000004".equals(r.getString("phone")) && "小赵".equals(r.getString("joinName")) && r.getInt("isJoin") == 0;
        assertTrue(found);
    }

    @Test
    public void addingParticipantsFromTheCompanyDirectory() throws Exception {
        MLUser zhao = Seed.user("13700000004", "小赵", null, 0);
        MissionManageActivity a = manage();
        // The user is attached to the company only after manage() has run, using a fresh read of
        // the Company from the store. He must still appear in the directory opened afterwards.
        zhao.put("belongToCompany", AVStore.get("Company", u.getCompany().getObjectId()));
        AVStore.save(zhao);
        addCell(a, "从企业录添加");
        CompanyContact contacts = follow(CompanyContact.class);
        assertTrue(Robo.texts(contacts).contains("小赵"));
        click(contacts, R.id.tvSelectAll);
        click(contacts, R.id.tvAdd);
        assertTrue(Seed.toastIs("添加成功"));
        boolean found = false;
        for (AVObject r : AVStore.all("MissionJoinRecord"))
            found |= r.getAVObject("user") != null && zhao.getObjectId().equals(r.getAVObject("user").getObjectId());
        assertTrue(found);
    }

    @Test
    public void aDirectoryMemberWithoutAPhoneIsAddedUnderHisOwnName() throws Exception {
        // Unlike the other users, this one is created with no mobilePhoneNumber pair. The join
        // record must still carry his nickname as joinName.
        MLUser zhao = Seed.user("wx_zhao", "小赵", "pw", true, "isAdmin", 0);
        MissionManageActivity a = manage();
        zhao.put("belongToCompany", AVStore.get("Company", u.getCompany().getObjectId()));
        AVStore.save(zhao);
        addCell(a, "从企业录添加");
        CompanyContact contacts = follow(CompanyContact.class);
        click(contacts, R.id.tvSelectAll);
        click(contacts, R.id.tvAdd);
        assertTrue(Seed.toastIs("添加成功"));
        String joinName = null;
        for (AVObject r : AVStore.all("MissionJoinRecord"))
            if (r.getAVObject("user") != null && zhao.getObjectId().equals(r.getAVObject("user").getObjectId())) joinName = r.getString("joinName");
        assertEquals("小赵", joinName);
    }
}
