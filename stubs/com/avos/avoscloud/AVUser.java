// Replacement for the LeanCloud SDK AVUser ("_User"): sign-up/log-in against AVStore, the current
// user (kept in memory and in the app's SharedPreferences), third-party auth data, follow rows
// (_Followee {user, followee}, _Follower {user, follower}) and the SMS code flows.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each InBackground method here does its work at once on the calling thread against the in-process
 * AVStore and only hands the callback to AVOSCloud.post, whereas the LeanCloud SDK performs these
 * requests against the server in the background.
 */
public class AVUser extends AVObject {
    private static AVUser current;
    transient String password;

    public static class AVThirdPartyUserAuth {
        final String accessToken, expiredAt, snsType, userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setMobilePhoneNumber(String phone) {
        put("mobilePhoneNumber", phone);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // ---------------------------------------------------------------- current user

    private static SharedPreferences prefs() {
        return AVOSCloud.context == null ? null : AVOSCloud.context.getSharedPreferences("AVOSCloud", Context.MODE_PRIVATE);
    }

    static synchronized void become(AVUser user) {
        current = user;
        SharedPreferences p = prefs();
        if (p == null) return;
        if (user == null) p.edit().remove("currentUser").apply();
        else p.edit().putString("currentUser", encode(user, new IdentityHashMap<Object, Boolean>()).toString()).apply();
    }

    static void changed(AVObject o) {
        if (o == current) become(current);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AVUser> T getCurrentUser(Class<T> cls) {
        SharedPreferences p = current == null ? prefs() : null;
        if (p != null && p.getString("currentUser", null) != null) {
            try {
                Object o = decode(new JSONObject(p.getString("currentUser", null)));
                if (o instanceof AVUser) current = (AVUser) o;
            } catch (Exception ignored) {
            }
        }
        if (current == null || cls.isInstance(current)) return (T) current;
        try {
            T t = cls.newInstance();
            t.objectId = current.objectId;
            t.createdAt = current.createdAt;
            t.updatedAt = current.updatedAt;
            t.data.putAll(current.data);
            become(t);
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    public static void logOut() {
        become(null);
    }

    private static void logIn(final Map<String, Object> row, AVException err, final LogInCallback<AVUser> callback) {
        if (row != null) {
            AVUser u = (AVUser) create("_User");
            u.fill(row, null, null);
            become(u);
        }
        final AVUser u = row != null ? current : null;
        final AVException e = err;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(u, e);
            }
        });
    }

    /**
     * The name is matched against both usernames and mobile phone numbers, and the first matching
     * row is used; the LeanCloud SDK's logInInBackground matches it against the username only.
     */
    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        synchronized (AVStore.class) {
            List<String> ids = usersWithPhone(username);
            Map<String, Object> row = ids.isEmpty() ? null : AVStore.row("_User", ids.get(0));
            AVException err = null;
            if (row == null) err = new AVException(211, "Could not find user.");
            else if (password == null || !password.equals(AVStore.password((String) row.get("objectId"))))
                err = new AVException(210, "The username and password mismatch.");
            else if (row.get("mobilePhoneNumber") != null && Boolean.FALSE.equals(row.get("mobilePhoneVerified")))
                err = new AVException(215, "User's mobile phone number is not verified.");
            logIn(err == null ? row : null, err, callback);
        }
    }

    @SuppressWarnings("unchecked")
    public static void loginWithAuthData(AVThirdPartyUserAuth auth, LogInCallback<AVUser> callback) {
        if (auth.accessToken == null || auth.accessToken.isEmpty() || auth.userId == null || auth.userId.isEmpty()) {
            logIn(null, new AVException(251, "Invalid auth data."), callback);
            return;
        }
        synchronized (AVStore.class) {
            AVUser u = null;
            for (Map<String, Object> r : AVStore.table("_User").values()) {
                Object a = r.get("authData");
                Object p = a instanceof Map ? ((Map<String, Object>) a).get(auth.snsType) : null;
                if (p instanceof Map && auth.userId.equals(((Map<String, Object>) p).get("uid"))) {
                    u = (AVUser) ref("_User", (String) r.get("objectId"));
                    u.data.put("authData", r.get("authData"));
                    break;
                }
            }
            if (u == null) {
                u = (AVUser) create("_User");
                u.put("username", UUID.randomUUID().toString().replace("-", "").substring(0, 25));
            }
            Map<String, Object> all = u.data.get("authData") instanceof Map ? new HashMap<>((Map<String, Object>) u.data.get("authData")) : new HashMap<String, Object>();
            Map<String, Object> one = new HashMap<>();
            one.put("uid", auth.userId);
            one.put("access_token", auth.accessToken);
            one.put("expires_at", auth.expiredAt);
            all.put(auth.snsType, one);
            u.put("authData", all);
            AVStore.save(u);
            logIn(AVStore.row("_User", u.objectId), null, callback);
        }
    }

    public void signUpInBackground(final SignUpCallback callback) {
        AVException err = null;
        synchronized (AVStore.class) {
            String name = getUsername(), phone = getMobilePhoneNumber();
            if (name == null || name.isEmpty()) err = new AVException(200, "Username is missing or empty");
            else if (password == null || password.isEmpty()) err = new AVException(201, "Password is missing or empty");
            for (Map<String, Object> r : AVStore.table("_User").values()) {
                if (err != null) break;
                if (name.equals(r.get("username"))) err = new AVException(202, "Username has already been taken.");
                else if (phone != null && phone.equals(r.get("mobilePhoneNumber")))
                    err = new AVException(214, "Mobile phone number has already been taken.");
            }
            if (err == null) {
                if (phone != null) put("mobilePhoneVerified", false);
                AVStore.save(this);
                become(this);
            }
        }
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    // ---------------------------------------------------------------- follow

    public void followInBackground(String userId, FollowCallback callback) {
        followInBackground(userId, null, callback);
    }

    public void followInBackground(String userId, Map<String, Object> attributes, final FollowCallback callback) {
        AVObject row = null;
        AVException err = null;
        synchronized (AVStore.class) {
            if (objectId == null || AVStore.row("_User", userId) == null) err = new AVException(211, "Could not find user.");
            else {
                AVQuery<AVObject> q = new AVQuery<>("_Followee");
                q.whereEqualTo("user", this);
                q.whereEqualTo("followee", ref("_User", userId));
                List<AVObject> old = q.results();
                if (!old.isEmpty()) row = old.get(0);
                if (row == null) {
                    row = create("_Followee");
                    AVObject back = create("_Follower");
                    if (attributes != null)
                        for (Map.Entry<String, Object> a : attributes.entrySet()) {
                            row.put(a.getKey(), a.getValue());
                            back.put(a.getKey(), a.getValue());
                        }
                    row.put("user", ref("_User", objectId));
                    row.put("followee", ref("_User", userId));
                    back.put("user", ref("_User", userId));
                    back.put("follower", ref("_User", objectId));
                    AVStore.save(row);
                    AVStore.save(back);
                }
            }
        }
        done(callback, row, err);
    }

    public void unfollowInBackground(String userId, FollowCallback callback) {
        synchronized (AVStore.class) {
            unlink("_Followee", "followee", objectId, userId);
            unlink("_Follower", "follower", userId, objectId);
        }
        done(callback, null, null);
    }

    private static void unlink(String cls, String key, String user, String other) {
        AVQuery<AVObject> q = new AVQuery<>(cls);
        q.whereEqualTo("user", ref("_User", user));
        q.whereEqualTo(key, ref("_User", other));
        for (AVObject o : q.results()) AVStore.delete(o);
    }

    private static void done(final FollowCallback callback, final AVObject row, final AVException e) {
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(row, e);
            }
        });
    }

    private static <T extends AVUser> AVQuery<T> followQuery(String cls, String key, String userId) {
        AVQuery<T> q = new AVQuery<>(cls);
        q.whereEqualTo("user", ref("_User", userId));
        q.extract = key;
        return q;
    }

    /**
     * cls is ignored in this stub, while the LeanCloud SDK builds the query's results as that
     * class; the same holds for followerQuery below.
     */
    public static <T extends AVUser> AVQuery<T> followeeQuery(String userId, Class<T> cls) {
        return followQuery("_Followee", "followee", userId);
    }

    public static <T extends AVUser> AVQuery<T> followerQuery(String userId, Class<T> cls) {
        return followQuery("_Follower", "follower", userId);
    }

    public <T extends AVUser> AVQuery<T> followeeQuery(Class<T> cls) throws AVException {
        if (objectId == null) throw new AVException(206, "The user has not been saved.");
        return followeeQuery(objectId, cls);
    }

    public <T extends AVUser> AVQuery<T> followerQuery(Class<T> cls) throws AVException {
        if (objectId == null) throw new AVException(206, "The user has not been saved.");
        return followerQuery(objectId, cls);
    }

    // ---------------------------------------------------------------- SMS flows

    static void result(final Object callback, final AVException e) {
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                if (callback instanceof RequestMobileCodeCallback) ((RequestMobileCodeCallback) callback).done(e);
                else if (callback instanceof AVMobilePhoneVerifyCallback) ((AVMobilePhoneVerifyCallback) callback).done(e);
                else ((UpdatePasswordCallback) callback).done(e);
            }
        });
    }

    private static List<String> usersWithPhone(String phone) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : AVStore.table("_User").values())
            if (phone != null && (phone.equals(r.get("mobilePhoneNumber")) || phone.equals(r.get("username"))))
                ids.add((String) r.get("objectId"));
        return ids;
    }

    public static void requestMobilePhoneVerifyInBackground(String phone, RequestMobileCodeCallback callback) {
        AVStore.sendSmsCode(phone);
        result(callback, null);
    }

    public static void verifyMobilePhoneInBackground(String code, AVMobilePhoneVerifyCallback callback) {
        synchronized (AVStore.class) {
            String phone = AVStore.phoneForCode(code);
            if (phone != null) for (String id : usersWithPhone(phone)) {
                AVObject u = ref("_User", id);
                u.put("mobilePhoneVerified", true);
                AVStore.save(u);
            }
            result(callback, phone == null ? new AVException(603, "Invalid SMS code.") : null);
        }
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        synchronized (AVStore.class) {
            boolean known = !usersWithPhone(phone).isEmpty();
            if (known) AVStore.sendSmsCode(phone);
            result(callback, known ? null : new AVException(213, "Could not find user with that phone number."));
        }
    }

    public static void resetPasswordBySmsCodeInBackground(String code, String newPassword, UpdatePasswordCallback callback) {
        synchronized (AVStore.class) {
            String phone = AVStore.phoneForCode(code);
            if (phone != null) for (String id : usersWithPhone(phone)) AVStore.setPassword(id, newPassword);
            result(callback, phone == null ? new AVException(603, "Invalid SMS code.") : null);
        }
    }
}
