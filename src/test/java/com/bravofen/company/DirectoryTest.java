/*
 * Drives the company contact directory as the founder, with data seeded into the backend store and
 * the chat server replacements. directory() builds one company with a two-level department tree
 * and three members, then returns the contact screen, and every test starts from it. The tests
 * check the alphabetical list, the side-bar letter jump and the department filter. They also check
 * that a new search covers everyone, and that removing members through the contact picker updates
 * the stored user, both copies of the chat group and the list.
 */
package com.bravofen.company;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.custom.SideBar;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.GroupPickContactsActivity;
import com.bravofen.ui.MyCompany;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.type;
import static com.bravofen.Robo.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-19: the company directory by department and letter, removing members. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * Set by directory() and read by member(), so the company has to be seeded before any member
     * joins.
     */
    private Company company;
    /**
     * Kept so the removal test can look his stored record and chat membership up by object id
     * afterwards.
     */
    private MLUser zhang;

    /**
     * Seeds 销售部 (order 1), 华东区 under 销售部 (order 2) and 技术部 (order 3), with one member in each,
     * then logs the founder in and opens the directory from MyCompany's contact entry.
     */
    private CompanyContact directory() {
        MLUser boss = Seed.user("13800000001", "老板");
        company = Seed.company(boss, "星河服装", 100001);
        Department sales = Seed.department(company, "销售部", null, 1);
        Department east = Seed.department(company, "华东区", sales, 2);
        Department tech = Seed.department(company, "技术部", null, 3);
        zhang = member("13800000002", "张三", sales);
        member("13800000003", "李四", east);
        member("13800000004", "王五", tech);
        Seed.login(boss);
        MyCompany my = start(MyCompany.class);
        click(my, R.id.linContact);
        return follow(CompanyContact.class);
    }

    /**
     * The real name and the one-element department list are put on the user before Seed.join saves
     * it, so both reach the store; joining with admin 0 also raises the staff count and adds the
     * user to the company chat group.
     */
    private MLUser member(String phone, String name, Department d) {
        MLUser u = Seed.user(phone, name);
        u.put(MLUser.REAL_NAME, name);
        u.put(MLUser.BELONG_TO_DEPARTMENT, Arrays.asList(d));
        Seed.join(u, company, 0);
        return u;
    }

    /**
     * Builds a fresh view for each row from the adapter instead of reading laid-out children, so
     * the list needs no measuring and reflects the adapter's current data.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvuserName)).getText().toString());
        }
        return names;
    }

    @Test
    public void directoryByLetterAndDepartment() {
        CompanyContact contact = directory();
        ListView list = (ListView) contact.findViewById(R.id.lvFriendList);
        // Rows are sorted by the pinyin initial of the name: 李 (L), 王 (W), 张 (Z).
        assertEquals(Arrays.asList("李四", "王五", "张三"), names(list));
        View first = list.getAdapter().getView(0, null, list);
        // The row shows its letter in the catalog view and the member's own department, 华东区, not
        // its parent 销售部.
        assertEquals("L", ((TextView) first.findViewById(R.id.catalog)).getText().toString());
        assertEquals("华东区", ((TextView) first.findViewById(R.id.tvuserDepartment)).getText().toString());

        SideBar bar = (SideBar) contact.findViewById(R.id.sidrbar);
        // Treats the bar as 29 equal bands with A in band 2; for W, 2 + 22 + 0.5 = 24.5, so y =
        // height × 24.5 / 29 touches the middle of band 24.
        float y = bar.getHeight() * (2 + 'W' - 'A' + 0.5f) / 29;
        bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("W", ((TextView) contact.findViewById(R.id.dialog)).getText().toString());

        // Opens the department filter panel, whose list holds 4 items for the 3 seeded
        // departments.
        click(contact, R.id.llRightContainer);
        RecyclerView departments = (RecyclerView) contact.findViewById(R.id.rvCompanyContact);
        assertEquals(4, departments.getAdapter().getItemCount());
        // The RecyclerView creates child views only once laid out, and a height of 4000 pixels
        // leaves room for every row, so getChildAt(1) has a row to return.
        Seed.tall(departments);
        View salesRow = departments.getChildAt(1);
        assertEquals("销售部", ((TextView) salesRow.findViewById(R.id.tvDepartmentName)).getText().toString());
        salesRow.performClick();
        idle();
        assertEquals(View.GONE, contact.findViewById(R.id.rlScreen).getVisibility());
        assertEquals("已选部门：销售部", ((TextView) contact.findViewById(R.id.tvDepartment)).getText().toString());
        // Filtering by 销售部 keeps 李四 from its sub-department 华东区 and drops 王五 of 技术部.
        assertEquals(Arrays.asList("李四", "张三"), names(list));
    }

    @Test
    public void aNewSearchLooksThroughTheWholeDirectory() throws Exception {
        CompanyContact contact = directory();
        final ListView list = (ListView) contact.findViewById(R.id.lvFriendList);
        type(contact, R.id.query, "张");
        // Polls until the list settles on 张三, since the filtered result may arrive after type()
        // returns.
        assertTrue(until(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).equals(Arrays.asList("张三"));
            }
        }));
        type(contact, R.id.query, "李");
        // Only waits for the list to change; the result is not asserted here because the next
        // assertion checks the exact contents.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !names(list).equals(Arrays.asList("张三"));
            }
        });
        assertEquals(Arrays.asList("李四"), names(list));
    }

    @Test
    public void adminRemovesTwoMembers() throws Exception {
        CompanyContact contact = directory();
        click(contact, R.id.linDeleteGroupMember);
        // The directory starts the picker for a result, so the same intent is used to start it and
        // later to deliver the result.
        Intent pick = shadowOf(contact).getNextStartedActivityForResult().intent;
        GroupPickContactsActivity picker = start(GroupPickContactsActivity.class, pick);
        ListView members = (ListView) picker.findViewById(R.id.list);
        // The three seeded members are listed, and the loop ticks two of them.
        assertEquals(3, members.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = members.getAdapter().getView(i, null, members);
            if (!((TextView) row.findViewById(R.id.name)).getText().toString().equals("王五")) {
                ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
            }
        }
        click(picker, R.id.llRightContainer);
        // Delivers the picker's result code and data to the directory by hand, paired with the
        // original request intent.
        shadowOf(contact).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // Re-reads the user from the store, so this checks the saved record, not the in-memory
        // zhang.
        assertNull(AVStore.<MLUser>get("_User", zhang.getObjectId()).getCompany());
        // the app's own removal took him out of the chat group, so its local copy (the group details grid) is synced too
        assertFalse(EMClient.getInstance().groupManager().getGroup(company.getGroupId()).getMembers().contains(zhang.getObjectId()));
        // Checks the chat server's copy of the group as well as the local copy checked above.
        assertFalse(EMClient.getInstance().groupManager().getGroupFromServer(company.getGroupId()).getMembers().contains(zhang.getObjectId()));
        // Only 王五 is left in the directory.
        assertEquals(Arrays.asList("王五"), names((ListView) contact.findViewById(R.id.lvFriendList)));
    }
}
