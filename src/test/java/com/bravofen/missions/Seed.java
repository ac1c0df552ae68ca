package com.bravofen.missions;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.Robo;
import com.bravofen.base.MLContext;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMServer;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Test data for the mission jobs, stored through the backend replacement. */
final class Seed {
    static final long DAY = 86400000L;

    private Seed() {
    }

    static AVObject save(String cls, Object... kv) {
        AVObject o = new AVObject(cls);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return AVStore.get(cls, o.getObjectId());
    }

    static Date days(double d) {
        return new Date(System.currentTimeMillis() + (long) (d * DAY));
    }

    static Company company(String name) {
        return (Company) save("Company", "companyName", name);
    }

    static MLUser user(String phone, String nick, AVObject company, int admin) {
        MLUser u = (MLUser) save("_User", "username", phone, "nickname", nick, "isUserInited", true,
                "belongToCompany", company, "isAdmin", admin);
        AVStore.setPassword(u.getObjectId(), "pw");
        EMServer.register(u.getObjectId(), "pw", nick);
        return u;
    }

    /** Logs in at launch as a former log-in left it (Splash + LoginService); admin mode is identify 2. */
    static MainActivity login(MLUser u, boolean admin) {
        MLContext.saveIdentify(admin ? 2 : 0);
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        ShareReferanceUtils share = new ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER");
        share.setStringValue("user", u.getUsername());
        share.setStringValue("pass", "pw");
        Robo.start(Splash.class);
        return Robo.follow(MainActivity.class);
    }

    static AVObject mission(String name, AVObject company, AVObject creator, double startDays, double endDays) {
        return save("Mission", "name", name, "company", company, "user", creator, "startTime", days(startDays),
                "endTime", days(endDays), "type", 0, "lessonCount", 1, "joinUserCount", 0);
    }

    static AVObject join(AVObject mission, AVObject user, String phone, int isJoin, int progress) {
        return save("MissionJoinRecord", "belongToMission", mission, "user", user, "phone", phone, "isJoin", isJoin,
                "progress", progress);
    }
}
