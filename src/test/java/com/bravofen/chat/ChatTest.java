/*
 * Robolectric tests for the chat flows. A system notice and a one-to-one text show up in the
 * conversation list with unread counts, and opening a row shows the messages and clears the count.
 * A company group chat accepts a member's message but marks a send to a group the user is not in
 * as failed. Messages enter through the EMServer helper or a cloud function, and idle follows each
 * one so delivery and list refresh finish before the asserts. shown renders list rows to text and
 * GroupTest reuses it.
 */
package com.bravofen.chat;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.main.Seed;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Inflates each adapter row fresh (convertView null) and appends one line per row. A row that
     * is itself a TextView is read directly; otherwise its tvContent child is read. For example, a
     * chat holding two texts yields "你好\n收到\n".
     */
    static String shown(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            sb.append(row instanceof TextView ? ((TextView) row).getText()
                    : ((TextView) row.findViewById(R.id.tvContent)).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Opens ChatActivity directly with the conversation id as "userId" and the given chat type.
     * The group tests pass 2, the same value GroupTest sees the groups list put into this intent.
     */
    static ChatActivity chat(String id, int chatType) {
        return start(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", id).putExtra("chatType", chatType));
    }

    @Test
    public void aSystemNoticeIsListedUnreadAndOpensItsConversation() {
        MLUser me = Seed.user("13800000001", "Tom", null, 0);
        MainActivity main = Seed.login("13800000001");
        Map<String, Object> p = new HashMap<>();
        p.put("touserId", me.getObjectId());
        p.put("from", "new_msg_notify");
        p.put("msg", "Ann关注了你");
        // The null callback leaves completion to the idle call that follows.
        AVCloud.callFunctionInBackground("sendSysMsg", p, null);
        idle();
        click(main, R.id.tabMessage);
        MainActivity.ConversationListFragment list = Seed.fragment(main, MainActivity.ConversationListFragment.class);
        // The expected row is the notice title, the notice text and the unread count in brackets,
        // separated by two spaces.
        assertEquals("消息通知  Ann关注了你  (1)\n", shown(list.getListView()));
        assertEquals("1", ((TextView) main.findViewById(R.id.tvUnreadMsg)).getText().toString());

        // A null view at position 0 stands for a tap on the first row.
        list.onListItemClick(list.getListView(), null, 0, 0);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals("Ann关注了你\n", shown((ListView) chat.findViewById(R.id.list)));
        // Opening the conversation in the chat screen must have reset its unread count to zero.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation("new_msg_notify").getUnreadMsgCount());
    }

    @Test
    public void oneToOneChatReceivesAndSends() {
        MLUser ann = Seed.user("13800000002", "Ann", null, 0);
        Seed.user("13800000001", "Tom", null, 0);
        MainActivity main = Seed.login("13800000001");
        // The text is addressed from Ann's object id to the current chat user, and false marks it
        // as a non-group message.
        EMServer.sendText(ann.getObjectId(), EMClient.getInstance().getCurrentUser(), false, "你好", null);
        idle();
        click(main, R.id.tabMessage);
        MainActivity.ConversationListFragment list = Seed.fragment(main, MainActivity.ConversationListFragment.class);
        assertEquals("Ann  你好  (1)\n", shown(list.getListView()));
        list.onListItemClick(list.getListView(), null, 0, 0);
        ChatActivity chat = follow(ChatActivity.class);
        type(chat, R.id.et_sendmessage, "收到");
        click(chat, R.id.btn_send);
        // The incoming and the typed message both appear, in arrival order.
        assertEquals("你好\n收到\n", shown((ListView) chat.findViewById(R.id.list)));
        EMConversation c = EMClient.getInstance().chatManager().getConversation(ann.getObjectId());
        assertEquals(EMMessage.Status.SUCCESS, c.getLastMessage().status());
        assertEquals(0, c.getUnreadMsgCount());
    }

    @Test
    public void companyGroupChatReachesTheMembersAndRefusesAStranger() {
        Company acme = Seed.company("Acme");
        MLUser boss = Seed.user("13800000002", "Boss", acme, 1), me = Seed.user("13800000001", "Tom", acme, 0);
        // The boss creates the group under the company name, and its id is stored on the company
        // record so that the company and the chat group are linked.
        String group = EMServer.createGroup(boss.getObjectId(), "Acme", "", 200, false);
        EMServer.addMembers(group, Arrays.asList(me.getObjectId()));
        acme.setGroupId(group);
        AVStore.save(acme);
        // A second group that the logged-in user is never added to, used for the refusal check.
        String other = EMServer.createGroup(boss.getObjectId(), "Board", "", 200, false);
        Seed.login("13800000001");

        ChatActivity chat = chat(group, 2);
        // Only requires the company name to appear somewhere in the header text.
        assertTrue(((TextView) chat.findViewById(R.id.tvMiddleText)).getText().toString().contains("Acme"));
        EMServer.sendText(boss.getObjectId(), group, true, "开会", null);
        idle();
        type(chat, R.id.et_sendmessage, "好的");
        click(chat, R.id.btn_send);
        assertEquals("开会\n好的\n", shown((ListView) chat.findViewById(R.id.list)));
        assertEquals(EMMessage.Status.SUCCESS, EMClient.getInstance().chatManager().getConversation(group).getLastMessage().status());

        ChatActivity stranger = chat(other, 2);
        type(stranger, R.id.et_sendmessage, "hi");
        click(stranger, R.id.btn_send);
        // The send is expected to end in FAIL because the user is not a member of this group.
        assertEquals(EMMessage.Status.FAIL, EMClient.getInstance().chatManager().getConversation(other).getLastMessage().status());
    }
}
