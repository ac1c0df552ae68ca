/*
 * Robolectric tests for creating and managing a company: creating one with an industry and a term,
 * refusing a name over 16 characters or a low balance, editing name, info and industry, renewing
 * the term, adding departments when the company has none, and a member leaving. fill() walks from
 * the company service screen to a filled creation form without pressing create, so each test
 * chooses the outcome. edit() answers a screen started for a result by running
 * EditGroupNameActivity and passing its result back. Checks read the stored Company and user,
 * MLApplication.company and the company chat group.
 */
package com.bravofen.company;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.base.MLApplication;
import com.bravofen.ease.ui.EditGroupNameActivity;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyServe;
import com.bravofen.ui.CreateCompany;
import com.bravofen.ui.EditDepartment;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MyCompany;
import com.bravofen.ui.ProfileEdit;
import com.bravofen.service.UserService;
import com.bravofen.util.wheelcity.WheelView;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-16: create a company and open it, edit and renew it (its chat group's name too), departments, leave it. */
@RunWith(RobolectricTestRunner.class)
public class CreateManageTest {

    /**
     * Wheel item 2 gives "鞋帽行业" and the "三个月" choice gives "三个月99元"; both labels are asserted so a
     * changed list fails here, not in the caller.
     */
    private CreateCompany fill(String name) {
        CompanyServe serve = start(CompanyServe.class);
        click(serve, R.id.linCreateCom);
        CreateCompany create = follow(CreateCompany.class);
        type(create, R.id.etCompanyname, name);
        click(create, R.id.linIndustry);
        ((WheelView) Robo.dialog().findViewById(R.id.wheelcity_city)).setCurrentItem(2);
        Robo.clickInDialog("确定");
        assertEquals("鞋帽行业", ((TextView) create.findViewById(R.id.etIndustry)).getText().toString());
        click(create, R.id.linServer);
        Robo.clickInDialog("三个月");
        assertEquals("三个月99元", ((TextView) create.findViewById(R.id.tvServer)).getText().toString());
        return create;
    }

    /** Answers an activity started for a result with the text EditGroupNameActivity returns. */
    private static void edit(Activity from, String text) {
        // Must run right after the click that starts the screen, since it takes the next intent
        // started for a result. The idle call lets the save made on the returned text finish.
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        EditGroupNameActivity edit = start(EditGroupNameActivity.class, next);
        type(edit, R.id.edit, text);
        click(edit, R.id.llRightContainer);
        shadowOf(from).receiveResult(next, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    @Test
    public void createWithIndustryAndTermThenOpenIt() {
        MLUser boss = Seed.user("13800000001", "老板");
        Seed.login(boss);
        CreateCompany create = fill("星河鞋业");
        // Creating moves on to MyCompany and finishes the creation screen.
        click(create, R.id.btn_create_company);
        MyCompany my = follow(MyCompany.class);
        assertTrue(create.isFinishing());
        assertEquals("星河鞋业", ((TextView) my.findViewById(R.id.tvCompanyname)).getText().toString());
        assertEquals("鞋帽行业", ((TextView) my.findViewById(R.id.tvIndustry)).getText().toString());
        // MLApplication.company holds the new company, which is then read back from the store.
        Company c = AVStore.get("Company", MLApplication.company.getObjectId());
        assertEquals(boss.getObjectId(), c.getFounder().getObjectId());
        assertEquals(String.valueOf(c.getComId()), ((TextView) my.findViewById(R.id.tvCompanyId)).getText().toString());
        // The boss's stored balance is expected to be 1.0 after paying for the three-month term,
        // within 0.001.
        assertEquals(1.0, AVStore.<MLUser>get("_User", boss.getObjectId()).getBalance(), 0.001);
    }

    @Test
    public void nameLongerThan16IsRefused() {
        Seed.login(Seed.user("13800000001", "老板"));
        // The name has 17 characters, one over the limit, so creation is refused and no Company is
        // saved.
        click(fill("一二三四五六七八九十一二三四五六七"), R.id.btn_create_company);
        assertEquals("企业名称不能超过16个字", toast());
        assertTrue(AVStore.all("Company").isEmpty());
    }

    @Test
    public void tooLittleBalanceReachesTheErrorPath() {
        MLUser boss = Seed.user("13800000001", "老板");
        // A balance of 10.0 is below the 99 price of the chosen term, so creation fails with the
        // error toast.
        boss.put(MLUser.BALANCE, 10.0);
        AVStore.save(boss);
        Seed.login(boss);
        CreateCompany create = fill("星河鞋业");
        click(create, R.id.btn_create_company);
        assertEquals("创建失败，请检查网络或者余额不足", toast());
        assertTrue(AVStore.all("Company").isEmpty());
    }

    @Test
    public void founderEditsTheCompanyAndRenamesItsGroup() {
        MLUser boss = Seed.user("13800000001", "老板");
        Company c = Seed.company(boss, "星河服装", 100001);
        Seed.login(boss);
        MyCompany my = start(MyCompany.class);
        click(my, R.id.linCompanyName);
        // Renaming the company also renames its chat group, checked in the store and in the group.
        edit(my, "星河时装");
        assertEquals("星河时装", ((TextView) my.findViewById(R.id.tvCompanyname)).getText().toString());
        assertEquals("星河时装", AVStore.<Company>get("Company", c.getObjectId()).getCompanyName());
        assertEquals("星河时装", EMClient.getInstance().groupManager().getGroup(c.getGroupId()).getGroupName());
        click(my, R.id.linGroupInfo);
        edit(my, "专做时装");
        assertEquals("专做时装", AVStore.<Company>get("Company", c.getObjectId()).getInfo());
        click(my, R.id.linIndustry);
        ((WheelView) Robo.dialog().findViewById(R.id.wheelcity_city)).setCurrentItem(1);
        Robo.clickInDialog("确定");
        assertEquals("化妆品行业", ((TextView) my.findViewById(R.id.tvIndustry)).getText().toString());
        assertEquals("化妆品行业", AVStore.<Company>get("Company", c.getObjectId()).getIndustry());
    }

    @Test
    public void founderRenewsTheServiceTerm() {
        MLUser boss = Seed.user("13800000001", "老板");
        Company c = Seed.company(boss, "星河服装", 100001);
        Seed.login(boss);
        MyCompany my = start(MyCompany.class);
        click(my, R.id.tvTimeContinue);
        Robo.clickInDialog("一年");
        Robo.clickInDialog("确认支付");
        // The founder's seeded balance does not cover a year.
        assertEquals("余额不足，请充值", toast());
        MLUser rich = AVStore.get("_User", boss.getObjectId());
        rich.put(MLUser.BALANCE, 3000.0);
        AVStore.save(rich);
        // Refreshing the current user lets the client see the 3000.0 balance before the second
        // try.
        UserService.getCurrentUser().refreshInBackground(null);
        idle();
        // the refused payment closed the sheet: the founder opens it again
        click(my, R.id.tvTimeContinue);
        Robo.clickInDialog("一年");
        Robo.clickInDialog("确认支付");
        assertEquals("已续时", toast());
        Date end = AVStore.<Company>get("Company", c.getObjectId()).getServerTime();
        // 300L * 86400000L is 300 days in milliseconds, 25,920,000,000, too big for int, so long
        // math keeps the product exact; a one-year renewal must move the end date more than that.
        assertTrue(end.getTime() - c.getServerTime().getTime() > 300L * 86400000L);
        // The label shows the new end date as yyyy年MM月dd日 followed by "到期".
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(end) + "到期", ((TextView) my.findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void departmentsCannotBeAddedWhenTheCompanyHasNone() {
        Company c = Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        MLUser me = Seed.user("13800000003", "小王");
        Seed.join(me, c, 0);
        Seed.login(me);
        MainActivity main = start(MainActivity.class);
        // The member reaches departments through profile editing; the company was seeded without
        // departments, so adding one is refused by toast.
        click(main, R.id.tvEditProfile);
        ProfileEdit profile = follow(ProfileEdit.class);
        click(profile, R.id.linCompanyDepartment);
        EditDepartment departments = follow(EditDepartment.class);
        click(departments, R.id.relAddDepartment);
        assertEquals("你的公司还未设置部门", toast());
    }

    @Test
    public void memberLeavesTheCompany() throws Exception {
        Company c = Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        MLUser me = Seed.user("13800000003", "小王");
        Seed.join(me, c, 0);
        Seed.login(me);
        MyCompany my = start(MyCompany.class);
        click(my, R.id.relQuit);
        // Confirming the quit dialog clears the member's stored company and MLApplication.company,
        // closes the screen, and removes the member from the chat group.
        Robo.clickInDialog("确定");
        assertEquals("你已离职", toast());
        assertTrue(my.isFinishing());
        assertNull(AVStore.<MLUser>get("_User", me.getObjectId()).getCompany());
        assertNull(MLApplication.company);
        // The seeded company is expected to count 1 staff after the member leaves.
        assertEquals(1, AVStore.<Company>get("Company", c.getObjectId()).getStaffCount());
        assertFalse(EMClient.getInstance().groupManager().getGroupFromServer(c.getGroupId()).getMembers().contains(me.getObjectId()));
    }
}
