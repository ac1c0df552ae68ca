package com.bravofen.company;

import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMServer;

import java.util.Collections;
import java.util.Date;

/** Test data for the company tests, seeded through the backend and chat replacements. */
final class Seed extends com.bravofen.Seed {
    private Seed() {
    }

    static MLUser user(String phone, String nick) {
        return user(phone, nick, "secret", true, MLUser.NOTIFY_PHONE_NUM, phone, MLUser.BALANCE, 100.0);
    }

    /** A company founded by `founder` with its chat group, as the web API's createCompany leaves it. */
    static Company company(MLUser founder, String name, int number) {
        String group = EMServer.createGroup(founder.getObjectId(), name, "", 2000, false);
        Company c = new Company();
        c.setCompanyName(name);
        c.setComId(number);
        c.setGroupId(group);
        c.setFounder(founder);
        c.setIndustry("其他行业");
        c.setStaffCount(1);
        c.setServerTime(new Date(System.currentTimeMillis() + 86400000L * 90));
        AVStore.save(c);
        AVObject g = new AVObject("Group");
        g.put("name", name);
        g.put("hxGroupId", group);
        g.put("groupId", number);
        g.put("type", 1);
        g.put("company", c);
        AVStore.save(g);
        join(founder, c, 1);
        return c;
    }

    static void join(MLUser u, Company c, int admin) {
        u.put(MLUser.BELONG_TO_COMPANY, c);
        u.put(MLUser.IS_ADMIN, admin);
        AVStore.save(u);
        if (admin == 0) {
            c.increment(Company.STAFF_COUNT, 1);
            AVStore.save(c);
        }
        EMServer.addMembers(c.getGroupId(), Collections.singletonList(u.getObjectId()));
    }

    static void login(MLUser u) {
        login(u.getUsername(), "secret");
    }

    /** Lays a list out tall enough to hold all its rows. */
    static void tall(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
    }

    /** The row of a laid-out list that shows `text`. */
    static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Robo.find(rows.getChildAt(i), text) != null) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for " + text);
    }
}
