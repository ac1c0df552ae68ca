/*
 * Robolectric test showing that command messages from the EMServer helper become text entries in
 * the app. Member-added and member-removed commands are written into the group conversation as
 * readable notices without raising its unread count. A folder-push command lands in the
 * "new_msg_notify" conversation. Each command is followed by idle so its handler runs before last
 * reads the newest message.
 */
package com.bravofen.chat;

import com.bravofen.main.Seed;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {
    /**
     * Returns the text of the conversation's latest message. A body that is not a text body fails
     * here with a ClassCastException.
     */
    private static String last(String conversation) {
        EMMessage m = EMClient.getInstance().chatManager().getConversation(conversation).getLastMessage();
        return ((EMTextMessageBody) m.getBody()).getMessage();
    }

    /**
     * Reads the arguments as key, value pairs, so attrs("msg", "x") gives {msg=x, type=1}. An odd
     * count throws ArrayIndexOutOfBoundsException, and "type" is always set to 1 afterwards,
     * overriding any passed value.
     */
    private static Map<String, Object> attrs(String... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        m.put("type", 1);
        return m;
    }

    @Test
    public void memberNoticesAndAPushedFolderArriveAsCommands() {
        MLUser boss = Seed.user("13800000002", "Boss", null, 1);
        Company acme = Seed.company(boss, "Acme");
        MLUser me = Seed.user("13800000001", "Tom", acme, 0);
        String group = EMServer.createGroup(boss.getObjectId(), "读书会", "", 200, false);
        EMServer.addMembers(group, Arrays.asList(me.getObjectId()));
        Seed.login("13800000001");

        // The notice text is built from the "inviter" and "members" attributes.
        EMServer.sendCmd(boss.getObjectId(), group, true, "com.aidianbang.NEW_GROUP_MEMBER_ADD", attrs("members", "Ann", "inviter", "Boss"));
        idle();
        assertEquals("Boss邀请Ann加入了群组", last(group));
        EMServer.sendCmd(boss.getObjectId(), group, true, "com.aidianbang.NEW_GROUP_MEMBER_DELETE", attrs("members", "Ann", "inviter", "Boss"));
        idle();
        assertEquals("Boss把Ann移出了群组", last(group));
        // Notices produced from commands must not count as unread.
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(group).getUnreadMsgCount());

        EMServer.sendCmd(boss.getObjectId(), group, true, "com.aidianbang.PUSH_FOLDER", attrs("msg", "Boss向你推送了课程文件夹"));
        idle();
        assertEquals("Boss向你推送了课程文件夹", last("new_msg_notify"));
    }
}
