/*
 * Robolectric tests for group management: creating a group from the create screen, opening a group
 * chat from the groups list, the owner renaming, removing a member and destroying a group, and the
 * buttons the owner sees. myGroupWithAnn fills the shared fields with two users, a chat-server
 * group founded by me with Ann added, a matching Group record in the store, and a login whose main
 * screen is kept for later checks. Results from child screens are handed back manually through
 * receiveResult, because each activity is driven separately.
 */
package com.bravofen.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.ease.ui.EditGroupNameActivity;
import com.bravofen.ease.ui.GroupDetailsActivity;
import com.bravofen.ease.ui.GroupsActivity;
import com.bravofen.main.Seed;
import com.bravofen.model.Group;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CreateGroup;
import com.bravofen.ui.GroupPickContactsActivity;
import com.bravofen.ui.MainActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.clickInDialog;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static com.bravofen.Robo.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Set only by myGroupWithAnn; they stay null in tests that do not call it.
     */
    private MLUser me, ann;
    private String groupId;
    private MainActivity main;

    /**
     * Login comes last, after the server group and its Group record already exist.
     */
    private void myGroupWithAnn() {
        ann = Seed.user("13800000002", "Ann", null, 0);
        me = Seed.user("13800000001", "Tom", null, 0);
        groupId = EMServer.createGroup(me.getObjectId(), "读书会", "", 200, false);
        EMServer.addMembers(groupId, Arrays.asList(ann.getObjectId()));
        Group g = new Group();
        g.setFounder(me);
        g.setName("读书会");
        g.setHXGroupId(groupId);
        g.setType(0);
        AVStore.save(g);
        main = Seed.login("13800000001");
    }

    /**
     * Presses the dialog button labelled "确定".
     */
    private static void confirm() {
        clickInDialog("确定");
    }

    private GroupDetailsActivity details() {
        return start(GroupDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity.class).putExtra("groupId", groupId));
    }

    /** The groups list, once it has loaded the joined groups from the chat server. */
    private static ListView groupsList() throws Exception {
        // until polls the Callable, which returns true once the adapter holds at least one row. lv
        // is final so the anonymous class can read it.
        final ListView lv = (ListView) start(GroupsActivity.class).findViewById(R.id.list);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter().getCount() > 0;
            }
        });
        return lv;
    }

    /**
     * Fetches the group from the server so that membership changes are seen right after they
     * happen.
     */
    private static List<String> members(String groupId) throws Exception {
        return EMClient.getInstance().groupManager().getGroupFromServer(groupId).getMembers();
    }

    @Test
    public void createAGroupThroughTheCloudFunction() throws Exception {
        Seed.user("13800000001", "Tom", null, 0);
        Seed.login("13800000001");
        CreateGroup create = start(CreateGroup.class);
        // An empty name and a 17-character name are each refused with a toast before a valid name
        // is accepted. The long one exceeds the 16-character limit the toast names.
        type(create, R.id.etGroupName, "");
        click(create, R.id.btn_create_group);
        assertEquals("请填写群组名称", toast());
        type(create, R.id.etGroupName, "一二三四五六七八九十一二三四五六七");
        click(create, R.id.btn_create_group);
        assertEquals("群组名称不能超过16个字", toast());
        type(create, R.id.etGroupName, "读书会");
        click(create, R.id.btn_create_group);
        assertEquals("创建成功", toast());
        assertTrue(create.isFinishing());
        // Exactly one Group record must exist. Its HX_GROUPID field gives the chat-server id whose
        // group name is checked at the end.
        List<AVObject> groups = AVStore.all("Group");
        assertEquals(1, groups.size());
        assertEquals(1, groupsList().getAdapter().getCount());
        String id = groups.get(0).getString(Group.HX_GROUPID);
        assertEquals("读书会", EMClient.getInstance().groupManager().getGroupFromServer(id).getGroupName());
    }

    @Test
    public void theGroupsListOpensAGroupChat() throws Exception {
        myGroupWithAnn();
        ListView lv = groupsList();
        assertEquals(1, lv.getAdapter().getCount());
        // Clicking a freshly inflated first-row view fires the list's item listener at position 0.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals(groupId, chat.getIntent().getStringExtra("userId"));
        // The chat intent must carry the group id as "userId" and chat type 2.
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
    }

    @Test
    public void theOwnerRenamesRemovesAMemberAndDestroysTheGroup() throws Exception {
        myGroupWithAnn();
        GroupDetailsActivity d = details();
        click(d, R.id.linGroupName);
        EditGroupNameActivity edit = follow(EditGroupNameActivity.class);
        type(edit, R.id.edit, "新读书会");
        click(edit, R.id.llRightContainer);
        // The edit screen's result intent is delivered to the details screen manually; the store
        // update happens once idle has run.
        shadowOf(d).receiveResult(new Intent(d, EditGroupNameActivity.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertEquals("新读书会", AVStore.all("Group").get(0).getString("name"));

        GridView grid = (GridView) d.findViewById(R.id.gridview);
        // Grid size before removal, so the shrink by exactly one can be checked.
        int shown = grid.getAdapter().getCount();
        // Clicks the avatar button of the second grid cell. The pick-contacts result below then
        // carries Ann's id under "newmembers" to complete the removal.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.button_avatar).performClick();
        Intent picked = new Intent().putStringArrayListExtra("newmembers", new ArrayList<>(Arrays.asList(ann.getObjectId())));
        shadowOf(d).receiveResult(new Intent(d, GroupPickContactsActivity.class), Activity.RESULT_OK, picked);
        idle();
        assertFalse(members(groupId).contains(ann.getObjectId()));
        assertEquals(shown - 1, grid.getAdapter().getCount());
        // After Ann leaves only the owner remains, so the counter reads one out of 500.
        assertEquals("（1/500）", ((TextView) d.findViewById(R.id.tvNum)).getText().toString());
        EMMessage notice = EMClient.getInstance().chatManager().getConversation(groupId).getLastMessage();
        // The removal posts a notice into the group conversation that starts with the acting
        // owner's nickname.
        assertTrue(((EMTextMessageBody) notice.getBody()).getMessage().startsWith("Tom把"));
        main.refreshUIWithMessage(); // as its onResume does when the user goes back to it
        click(main, R.id.tabMessage);
        idle();
        String rows = ChatTest.shown(Seed.fragment(main, MainActivity.ConversationListFragment.class).getListView());
        // The rows are passed as the failure message. The group's row must already show the new
        // name.
        assertTrue(rows, rows.startsWith("新读书会  "));

        // Destroying requires the confirm dialog. Afterwards the details screen finishes and the
        // Group record is removed from the store.
        click(d, R.id.btn_exitdel_grp);
        confirm();
        assertTrue(d.isFinishing());
        assertTrue(AVStore.all("Group").isEmpty());
    }

    @Test
    public void beingRemovedFromAnotherGroupLeavesTheDetailsOpen() {
        myGroupWithAnn();
        String other = EMServer.createGroup(ann.getObjectId(), "跑步群", "", 200, false);
        EMServer.addMembers(other, Arrays.asList(me.getObjectId()));
        GroupDetailsActivity d = details();
        // The removal happens in a group other than the one the details screen shows, so that
        // screen must stay open.
        EMServer.removeMember(other, me.getObjectId());
        idle();
        assertFalse(d.isFinishing());
    }

    @Test
    public void theOwnerCannotLeaveOnlyDestroy() {
        myGroupWithAnn();
        GroupDetailsActivity d = details();
        // For the owner, the leave button is hidden and only the destroy button is shown.
        assertEquals(View.GONE, d.findViewById(R.id.btn_exit_grp).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_exitdel_grp).getVisibility());
    }
}
