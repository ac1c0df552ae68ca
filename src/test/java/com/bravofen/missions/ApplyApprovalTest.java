/*
 * Checks how the admin handles a pending mission application in NewMsgApplyActivity.
 * applicationRow() seeds a company, an admin, a member, a mission and a MissionApplyRecord with
 * status 0, then opens the activity with type 1. It also sets the apply, mission and wang fields
 * the tests read. Approving must set status 1, add a MissionJoinRecord with isJoin 1 and raise
 * joinUserCount to 1. Declining sets status 2 and adds no join record.
 */
package com.bravofen.missions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.NewMsgApplyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplyApprovalTest {
    private AVObject apply, mission;
    private MLUser wang;

    /** 小王 applied to join the company's mission; the admin opens the mission applications. */
    private View applicationRow() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        wang = Seed.user("13800000002", "小王", c, 0);
        mission = Seed.mission("销售特训", c, boss, -1, 5);
        apply = Seed.save("MissionApplyRecord", "belongToMission", mission, "user", wang, "status", 0, "remark", "想学谈判");
        Seed.login(boss, true);
        NewMsgApplyActivity a = start(NewMsgApplyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NewMsgApplyActivity.class).putExtra("type", 1));
        String shown = Robo.texts(a);
        assertTrue(shown.contains("新任务申请") && shown.contains("小王") && shown.contains("13800000002"));
        // The tests act on the first child, which is the seeded application since it is the only
        // one stored.
        return ((RecyclerView) a.findViewById(R.id.recycleView)).getChildAt(0);
    }

    @Test
    public void approvingAddsTheApplicantToTheMission() throws Exception {
        View row = applicationRow();
        row.findViewById(R.id.user_state).performClick();
        assertTrue(Seed.shows(row, "已同意"));
        assertEquals(1, AVStore.get("MissionApplyRecord", apply.getObjectId()).getInt("status"));
        AVObject record = AVStore.all("MissionJoinRecord").get(0);
        assertEquals(wang.getObjectId(), record.getAVObject("user").getObjectId());
        assertEquals(1, record.getInt("isJoin"));
        assertEquals(1, AVStore.get("Mission", mission.getObjectId()).getInt("joinUserCount"));
    }

    @Test
    public void anApprovedRowStaysApprovedWhenBoundAgain() throws Exception {
        View row = applicationRow();
        row.findViewById(R.id.user_state).performClick();
        assertTrue(Seed.shows(row, "已同意"));
        // The row's parent is the RecyclerView. After the rebind, the row must still show the
        // approved text with the accept button hidden, so that state has to come from the bound
        // data and not from the clicked view.
        RecyclerView rows = (RecyclerView) row.getParent();
        rows.getAdapter().notifyDataSetChanged(); // binds the row again, as scrolling it out and back does
        Robo.idle();
        assertTrue(Robo.texts(rows.getChildAt(0)).contains("已同意"));
        assertFalse(rows.getChildAt(0).findViewById(R.id.user_state).isShown());
    }

    @Test
    public void decliningLeavesTheApplicantOut() throws Exception {
        View row = applicationRow();
        row.findViewById(R.id.user_state_refuse).performClick();
        assertTrue(Seed.shows(row, "已拒绝"));
        assertEquals(2, AVStore.get("MissionApplyRecord", apply.getObjectId()).getInt("status"));
        // Declining must not create any join record.
        assertTrue(AVStore.all("MissionJoinRecord").isEmpty());
    }
}
