/*
 * Checks inviting staff from the phone book and copying the company number. The first test serves
 * a two-entry phone book through a contacts provider and opens the contact screen from
 * InviteStaff. It expects the existing member, matched by phone number, in the joined list and the
 * other entry offered an SMS invitation. The second test checks the copy button on the invitation
 * screen.
 */
package com.bravofen.company;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.PhoneBook;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.Contact;
import com.bravofen.ui.InviteStaff;
import com.bravofen.ui.Invitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: invite colleagues from the phone book (members marked) and copy the company number. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Test
    public void phoneBookMarksMembersAndInvitesTheOthersBySms() {
        MLUser boss = Seed.user("13800000001", "老板");
        Company c = Seed.company(boss, "星河服装", 100001);
        Seed.join(Seed.user("13800000002", "张三"), c, 0);
        // entries is a static list, so it is cleared first to drop entries left by another test.
        PhoneBook.entries.clear();
        // Same number as 张三's notify phone but written with spaces, so the match has to ignore
        // them.
        PhoneBook.entries.add(new String[]{"张三", "138 0000 0002"});
        PhoneBook.entries.add(new String[]{"赵六", "139-0000-0009"});
        // Registers PhoneBook under the contacts authority, so the app's contacts queries are
        // answered from entries.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Seed.login(boss);
        InviteStaff invite = start(InviteStaff.class);
        click(invite, R.id.linMsgInvite);
        Contact contact = follow(Contact.class);
        ListView members = (ListView) contact.findViewById(R.id.hasJoinListView);
        assertEquals(1, members.getAdapter().getCount());
        // The joined list holds MLUser items; this one was matched to the phone book entry 138
        // 0000 0002.
        assertEquals("13800000002", ((MLUser) members.getAdapter().getItem(0)).getNotifyPhone());
        ListView others = (ListView) contact.findViewById(R.id.lvFriendList);
        assertEquals(1, others.getAdapter().getCount());
        View row = others.getAdapter().getView(0, null, others);
        assertEquals("赵六", ((TextView) row.findViewById(R.id.tvuserName)).getText().toString());
        row.findViewById(R.id.tvInvite).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The dashes of 139-0000-0009 are gone from the SMS address.
        assertEquals("smsto:13900000009", sms.getDataString());
        // The message text carries the company number seeded as 100001.
        assertTrue(sms.getStringExtra("sms_body").contains("企业号为100001"));
    }

    @Test
    public void invitationCopiesTheCompanyNumber() {
        MLUser boss = Seed.user("13800000001", "老板");
        Seed.company(boss, "星河服装", 100001);
        Seed.login(boss);
        Invitation invitation = start(Invitation.class);
        assertEquals("星河服装", ((TextView) invitation.findViewById(R.id.tvGroupName)).getText().toString());
        click(invitation, R.id.btn_copy);
        ClipboardManager clip = (ClipboardManager) invitation.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the bare company number is copied, not the company name.
        assertEquals("100001", clip.getText().toString());
        assertEquals("邀请内容已复制", toast());
    }
}
