package com.bravofen.company;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.Robo;
import com.bravofen.base.MLContext;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

/** Test data for the company tests, seeded through the backend and chat replacements. */
final class Seed {
    private Seed() {
    }

    static MLUser user(String phone, String nick) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.put(MLUser.NOTIFY_PHONE_NUM, phone);
        u.put(MLUser.NICKNAME, nick);
        u.put(MLUser.ISUSERINITED, true);
        u.put(MLUser.BALANCE, 100.0);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "secret");
        EMServer.register(u.getObjectId(), "secret", nick);
        return u;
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

    static Department department(Company c, String name, Department parent, int sequence) {
        Department d = new Department();
        d.setName(name);
        d.put(Department.belongToCompany, c);
        if (parent != null) d.put("belongToDepartment", parent);
        d.put(Department.sequence, sequence);
        AVStore.save(d);
        return d;
    }

    /**
     * Logs u in as the app does on a later start: Splash with the stored phone and password -> LoginService -> MainActivity.
     * MLContext's preference stores are bound once per JVM, so the login is stored in the one it reads.
     */
    static void login(MLUser u) {
        Application app = RuntimeEnvironment.getApplication();
        SystemConfigManager.getInstance(app).setFirstRun(false);
        ShareReferanceUtils s;
        try {
            Field f = MLContext.class.getDeclaredField("loginPreferences");
            f.setAccessible(true);
            s = (ShareReferanceUtils) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        s.setStringValue("user", u.getUsername());
        s.setStringValue("pass", "secret");
        Robo.start(Splash.class);
        Robo.follow(MainActivity.class);
    }

    /** Clicks the view showing `text` (or its nearest clickable parent) under root. */
    static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Robo.idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Lays a list out tall enough to hold all its rows. */
    static void tall(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
    }

    /** The row of a laid-out list that shows `text`. */
    static View row(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), text) != null) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for " + text);
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
