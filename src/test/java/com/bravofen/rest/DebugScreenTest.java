/*
 * Drives the debug screen com.bravofen.ui.Test, whose buttons start other flows. member seeds a
 * company with its founder, adds a member to the company's chat group and logs him in; confirm
 * taps a button and then confirms the dialog. The tests check each navigation button and the
 * actions that toast or write to the store. They also cover leaving a company as a member and as
 * the founder, and creating a company without one.
 */
package com.bravofen.rest;

import android.app.Activity;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.ease.ui.GroupsActivity;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.ApplyToJoin;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.CreateCompany;
import com.bravofen.ui.DownloadLetvActivity;
import com.bravofen.ui.InviteStaff;
import com.bravofen.ui.LearnPlanActivity;
import com.bravofen.ui.Login;
import com.bravofen.ui.OnlineLoverActivity;
import com.bravofen.ui.Setting;
import com.bravofen.ui.Test;
import com.bravofen.ui.TrainManageActivity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    private MLUser member() {
        Company c = Seed.company();
        // Belongs to the company through its belongToCompany field; join then adds him to the
        // company's chat group.
        MLUser me = Seed.user("13800000001", "Tom", c);
        Seed.join(me, c);
        Seed.login("13800000001");
        return me;
    }

    /**
     * Clicks the button, then confirms in the dialog it raises.
     */
    private static void confirm(Test t, int button) {
        click(t, button);
        Robo.clickInDialog("确定");
    }

    @org.junit.Test
    public void buttonsOpenTheirFlows() {
        MLUser me = member();
        Test t = start(Test.class);
        // Pairs of button id and the screen it must open, checked in turn.
        Object[][] screens = {{R.id.btnOnLine, OnlineLoverActivity.class}, {R.id.btnGroup, GroupsActivity.class},
                {R.id.btnCompanyContact, CompanyContact.class}, {R.id.btnSetting, Setting.class},
                {R.id.btnRank, ApplyToJoin.class}, {R.id.btnInviteStaff, InviteStaff.class},
                {R.id.btnUserPlan, LearnPlanActivity.class}, {R.id.btnGoTrain, TrainManageActivity.class},
                {R.id.btnDownload, DownloadLetvActivity.class}};
        for (Object[] s : screens) {
            click(t, (Integer) s[0]);
            // The cast is unchecked because the table holds plain Objects.
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) s[1];
            follow(c);
        }
        click(t, R.id.btnCreateCompany);
        // The member already has a company, so creating one is refused.
        assertEquals("你已有企业", toast());
        click(t, R.id.btnApply);
        assertEquals("发送成功", toast());
        click(t, R.id.btnAddPoint);
        // Read back from the store so the point written by the button is checked.
        assertEquals(1, AVStore.<MLUser>get("_User", me.getObjectId()).getInt("companyPoint"));
        click(t, R.id.btnSaveException);
        boolean saved = false;
        // Scans every stored error row for the one the button wrote, since other rows may exist.
        for (AVObject e : AVStore.all("AndroidErrorInfo")) saved |= "测试异常".equals(e.getString("errorInfo"));
        assertTrue(saved);
        confirm(t, R.id.btnLogout);
        follow(Login.class);
    }

    @org.junit.Test
    public void memberLeavesTheCompany() {
        MLUser me = member();
        Test t = start(Test.class);
        confirm(t, R.id.btnExitCompany);
        assertEquals("你已离职", toast());
        // Leaving closes the screen and clears the member's company in the store.
        assertTrue(t.isFinishing());
        assertNull(AVStore.<MLUser>get("_User", me.getObjectId()).getCompany());
    }

    @org.junit.Test
    public void founderMayNotLeave() {
        Seed.company();
        // Logs in as the founder created by Seed.company.
        Seed.login("13900000000");
        confirm(start(Test.class), R.id.btnExitCompany);
        assertEquals("boss不能退公司", toast());
    }

    @org.junit.Test
    public void userWithoutCompanyOpensCreateCompany() {
        // No company, so the create button opens the company form instead of refusing.
        Seed.user("13800000001", "Tom", null);
        Seed.login("13800000001");
        click(start(Test.class), R.id.btnCreateCompany);
        follow(CreateCompany.class);
    }
}
