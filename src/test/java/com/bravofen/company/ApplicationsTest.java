/*
 * Robolectric test of the boss's application list: two pending applications to one company are
 * shown, the first is approved and the second declined. Approval is checked in the row label, in
 * the applicant's stored company, real name and admin flag, in the company's chat group members
 * and in the application status. Refusal is checked by status 2 and by the applicant still having
 * no company. Companies, departments and users come from the Seed helpers, and the boss must be
 * logged in before the list starts.
 */
package com.bravofen.company;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.ui.NewMsgApplyActivity;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21: the admin approves and declines applications to join the company. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    /**
     * Builds a pending application (status 0) addressed to the company founder, with one
     * department and a fixed job title, saved straight to the store without the UI.
     */
    private static CompanyApply apply(MLUser u, Company c, String name, Department d) {
        CompanyApply a = new CompanyApply();
        a.setApplier(u);
        a.setApplyCompany(c);
        a.setReceiver(c.getFounder());
        a.setStatus(0);
        a.setRealName(name);
        a.setJobTitle("销售");
        a.setDepartment(Arrays.asList(d));
        AVStore.save(a);
        return a;
    }


    @Test
    public void approveAndDecline() throws Exception {
        MLUser boss = Seed.user("13800000001", "老板");
        // Seeds the company with id number 100001 and the boss as founder.
        Company c = Seed.company(boss, "星河服装", 100001);
        Department sales = Seed.department(c, "销售部", null, 1);
        MLUser wang = Seed.user("13800000003", "小王"), li = Seed.user("13800000004", "小李");
        CompanyApply first = apply(wang, c, "王小明", sales);
        CompanyApply second = apply(li, c, "李小红", sales);
        Seed.login(boss);
        // The list is opened with "type" 0 and shows both pending applications.
        NewMsgApplyActivity list = start(NewMsgApplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewMsgApplyActivity.class).putExtra("type", 0));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycleView);
        assertEquals(2, rows.getAdapter().getItemCount());
        Seed.tall(rows);
        // Rows are found by the applicant's real name, not by position.
        View wangRow = Seed.row(rows, "王小明"), liRow = Seed.row(rows, "李小红");
        assertEquals("销售部", ((TextView) wangRow.findViewById(R.id.tvDepartment)).getText().toString());

        // Approving copies the real name to the user, sets the user's company, adds the user to
        // the company chat group and stores status 1.
        wangRow.findViewById(R.id.user_state).performClick();
        idle();
        assertEquals("已同意", ((TextView) wangRow.findViewById(R.id.tvStatus)).getText().toString());
        MLUser member = AVStore.get("_User", wang.getObjectId());
        assertEquals(c.getObjectId(), member.getCompany().getObjectId());
        assertEquals("王小明", member.getString(MLUser.REAL_NAME));
        assertEquals(0, member.toJSONObject().getInt(MLUser.IS_ADMIN)); // the directory reads it from each member
        assertTrue(EMClient.getInstance().groupManager().getGroupFromServer(c.getGroupId()).getMembers().contains(wang.getObjectId()));
        assertEquals(1, AVStore.<CompanyApply>get("CompanyApply", first.getObjectId()).getStatus());

        // Refusing stores status 2 and leaves the applicant's company null.
        liRow.findViewById(R.id.user_state_refuse).performClick();
        idle();
        assertEquals("已拒绝", ((TextView) liRow.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(2, AVStore.<CompanyApply>get("CompanyApply", second.getObjectId()).getStatus());
        assertNull(AVStore.<MLUser>get("_User", li.getObjectId()).getCompany());
    }
}
