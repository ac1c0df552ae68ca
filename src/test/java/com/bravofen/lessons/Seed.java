package com.bravofen.lessons;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.base.MLApplication;
import com.bravofen.model.MLUser;
import com.bravofen.util.ShareReferanceUtils;
import com.bravofen.util.ToolKits;

import java.util.Arrays;

import static com.bravofen.Robo.idle;

/** Test data for the lesson jobs, stored through the backend replacement; log-in as the app does. */
final class Seed {
    private Seed() {
    }

    static MLUser user(String phone, String nick, double balance) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setNickname(nick);
        u.setIsInited(true);
        u.setBalance(balance);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "pw123456");
        return u;
    }

    static void login(MLUser u) {
        ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
        share.setStringValue("user", u.getUsername());
        share.setStringValue("userId", u.getObjectId());
        share.setStringValue("pass", "pw123456");
        MLUser.logInInBackground(u.getUsername(), "pw123456", new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
        ToolKits.judgeIsGetToken();
        idle();
    }

    static AVObject save(String cls, Object... kv) {
        AVObject o = new AVObject(cls);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return AVStore.get(cls, o.getObjectId());
    }

    static AVObject lesson(MLUser owner, String title, String... prices) {
        return prices.length == 0 ? save("Lesson", "title", title, "belongToUser", owner, "status", 1)
                : save("Lesson", "title", title, "belongToUser", owner, "status", 1, "prices", Arrays.asList(prices));
    }

    static AVObject chapter(AVObject lesson, String name, AVObject... sections) {
        return save("Chapter", "belongToLesson", lesson, "name", name, "sequence", 1, "sections", Arrays.asList(sections));
    }
}
