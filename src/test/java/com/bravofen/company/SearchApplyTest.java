/*
 * Covers finding a company to join: searching companies and people by part of a name or by company
 * number, and an empty search. It also covers the company page with following its founder,
 * applying to join with name, job and department, and the department picker surviving recreation.
 * search() walks from CompanyServe to the search screen and submits a query. Tests that need a
 * signed-in user log in before calling it, and the apply tests go on from a company row to
 * ApplyToJoin and ChooseDepartment.
 */
package com.bravofen.company;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyApply;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.ui.ApplyToJoin;
import com.bravofen.ui.ChooseDepartment;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.CompanyServe;
import com.bravofen.ui.PublicGroupsSeachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.followController;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 11-13 and 17: choose join or create, search companies and people, apply to join, the company page. */
@RunWith(RobolectricTestRunner.class)
public class SearchApplyTest {

    /**
     * CompanyServe closes itself once the search entry is chosen, and the query is submitted by
     * the title bar's right button.
     */
    private PublicGroupsSeachActivity search(String text) {
        CompanyServe serve = start(CompanyServe.class);
        click(serve, R.id.tvSearchAndJoin);
        assertTrue(serve.isFinishing());
        PublicGroupsSeachActivity s = follow(PublicGroupsSeachActivity.class);
        type(s, R.id.et_search_id, text);
        click(s, R.id.llRightContainer);
        return s;
    }

    /**
     * Builds a fresh row view from the adapter, so the list needs no layout.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void searchFindsCompaniesAndPeopleByNamePartAndNumber() {
        MLUser boss = Seed.user("13800000001", "星河老板");
        Seed.company(boss, "星河服装", 100001);
        Seed.company(Seed.user("13800000002", "李四"), "远山鞋帽", 100002);
        // 星河 matches the company 星河服装 and the user nicknamed 星河老板, but neither 远山鞋帽 nor 李四.
        PublicGroupsSeachActivity s = search("星河");
        ListView companies = (ListView) s.findViewById(R.id.listViewCompany);
        ListView people = (ListView) s.findViewById(R.id.listViewPerson);
        assertEquals(1, companies.getAdapter().getCount());
        assertEquals("星河服装", ((TextView) row(companies, 0).findViewById(R.id.name)).getText().toString());
        assertEquals(1, people.getAdapter().getCount());

        // A company number finds that company alone; no person matches 100002.
        type(s, R.id.et_search_id, "100002");
        click(s, R.id.llRightContainer);
        // The same ListView objects are read again, so the new results have replaced the old ones
        // in their adapters.
        assertEquals(1, companies.getAdapter().getCount());
        assertEquals("远山鞋帽", ((Company) companies.getAdapter().getItem(0)).getCompanyName());
        assertEquals(0, people.getAdapter().getCount());
    }

    @Test
    public void companyPageAndFollowItsFounder() {
        MLUser boss = Seed.user("13800000001", "星河老板");
        Company c = Seed.company(boss, "星河服装", 100001);
        Mission m = new Mission();
        m.put("name", "新品培训");
        m.put("company", c);
        m.put("user", boss);
        // An end time one day (86 400 000 ms) ahead of now.
        m.put("endTime", new Date(System.currentTimeMillis() + 86400000L));
        AVStore.save(m);
        Seed.login(Seed.user("13800000003", "小王"));
        PublicGroupsSeachActivity s = search("星河");
        ListView companies = (ListView) s.findViewById(R.id.listViewCompany);
        // Position 0 with id 0 opens the page of 星河服装.
        companies.performItemClick(row(companies, 0), 0, 0);
        CompanyActivity page = follow(CompanyActivity.class);
        assertEquals("星河服装", ((TextView) page.findViewById(R.id.tvCompanyName)).getText().toString());
        // Nobody follows the founder yet.
        assertEquals("0", ((TextView) page.findViewById(R.id.tvFollower)).getText().toString());
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rvMission)).getAdapter().getItemCount());
        TextView state = (TextView) page.findViewById(R.id.ivIsFollow);
        assertEquals("关注", state.getText().toString());
        // Each tap toggles: the first adds one _Follower record and changes the label, the second
        // removes the record again.
        click(page, R.id.llFollow);
        assertEquals("关注成功", toast());
        assertEquals("已关注", state.getText().toString());
        assertEquals(1, AVStore.all("_Follower").size());
        click(page, R.id.llFollow);
        assertEquals("已取消关注", toast());
        assertEquals(0, AVStore.all("_Follower").size());
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        search("不存在");
        assertEquals("没有搜索结果", toast());
    }

    @Test
    public void applyWithNameJobAndDepartmentsThenSecondApplicationIsRefused() {
        Company c = Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        Department sales = Seed.department(c, "销售部", null, 1);
        Seed.department(c, "华东区", sales, 2);
        MLUser me = Seed.user("13800000003", "小王");
        Seed.login(me);
        PublicGroupsSeachActivity s = search("星河");
        ListView companies = (ListView) s.findViewById(R.id.listViewCompany);
        row(companies, 0).findViewById(R.id.tvApplyToJoin).performClick();
        com.bravofen.Robo.idle();
        ApplyToJoin apply = follow(ApplyToJoin.class);
        type(apply, R.id.edtName, "王小明");
        type(apply, R.id.edtPosition, "销售");
        click(apply, R.id.llRightContainer);
        // Name and job alone are rejected, because no department has been chosen yet.
        assertEquals("请填写完整的信息", toast());

        click(apply, R.id.relDepartment);
        ChooseDepartment choose = follow(ChooseDepartment.class);
        ListView deps = (ListView) choose.findViewById(R.id.lvSelectDepartment);
        // Both departments are listed, the sub-department under its full path.
        assertEquals(2, deps.getAdapter().getCount());
        View second = row(deps, 1);
        assertEquals("销售部/华东区", ((TextView) second.findViewById(R.id.tvDepartmentName)).getText().toString());
        second.findViewById(R.id.linDepartment).performClick();
        click(choose, R.id.llRightContainer);
        assertTrue(choose.isFinishing());

        // With a department chosen, the application goes through and ApplyToJoin closes.
        click(apply, R.id.llRightContainer);
        assertEquals("申请成功", toast());
        assertTrue(apply.isFinishing());
        List<com.avos.avoscloud.AVObject> applies = AVStore.all("CompanyApply");
        assertEquals(1, applies.size());
        CompanyApply a = AVStore.get("CompanyApply", applies.get(0).getObjectId());
        assertEquals("王小明", a.getRealName());
        assertEquals("销售", a.getJobTitle());
        // The new application is saved with status 0 and the one chosen department.
        assertEquals(0, a.getStatus());
        assertEquals(1, a.getDepartment().size());

        // The search screen is still alive, so its company row can be tapped again.
        row(companies, 0).findViewById(R.id.tvApplyToJoin).performClick();
        com.bravofen.Robo.idle();
        assertEquals("你已申请加入过了，请耐心等候", toast());
    }

    @Test
    public void turningTheDepartmentPickerKeepsItsListAndSelection() {
        Company c = Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        Department sales = Seed.department(c, "销售部", null, 1);
        Seed.department(c, "华东区", sales, 2);
        Seed.login(Seed.user("13800000003", "小王"));
        ListView companies = (ListView) search("星河").findViewById(R.id.listViewCompany);
        row(companies, 0).findViewById(R.id.tvApplyToJoin).performClick();
        com.bravofen.Robo.idle();
        click(follow(ApplyToJoin.class), R.id.relDepartment);
        // A controller rather than the activity itself, so that recreate() can run the destroy and
        // re-create cycle.
        ActivityController<ChooseDepartment> choose = followController(ChooseDepartment.class);
        row((ListView) choose.get().findViewById(R.id.lvSelectDepartment), 1).findViewById(R.id.linDepartment).performClick();
        choose.recreate();
        com.bravofen.Robo.idle();
        ListView deps = (ListView) choose.get().findViewById(R.id.lvSelectDepartment);
        assertEquals(2, deps.getAdapter().getCount());
        // The selection made before recreate() shows on the new activity's row.
        assertTrue(row(deps, 1).findViewById(R.id.iconChoose).isSelected());
    }
}
