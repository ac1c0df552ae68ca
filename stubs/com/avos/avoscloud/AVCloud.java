// Replacement for the LeanCloud SDK AVCloud: the app's cloud functions computed in process from
// AVStore data (balances, gold, lesson purchases, mission lists) and the chat replacement (EMServer).
// Function errors carry a JSON message {"code":..,"error":..} (1010 balance short, 1011 gold short).
package com.avos.avoscloud;

import com.hyphenate.chat.EMServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVCloud {
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        run(name, params, callback);
    }

    /**
     * Takes the same path as callFunctionInBackground here, whereas in the LeanCloud SDK the rpc
     * variant also encodes and decodes AVObjects in its parameters and results.
     */
    public static <T> void rpcFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        run(name, params, callback);
    }

    /**
     * Computes the function in this process through call() before the callback is posted, so any
     * AVStore change is already made when done() runs. The LeanCloud SDK instead sends the call to
     * the server in the background, and the result comes from server-side code.
     */
    private static <T> void run(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
        Object res = null;
        AVException err = null;
        try {
            res = call(name, params != null ? params : new HashMap<String, Object>());
        } catch (AVException e) {
            err = e;
        }
        final Object r = res;
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                callback.done((T) r, e);
            }
        });
    }

    private static AVException error(int code, String message) {
        try {
            return new AVException(code, new JSONObject().put("code", code).put("error", message).toString());
        } catch (JSONException e) {
            return new AVException(code, message);
        }
    }

    private static String str(Map<String, ?> p, String key) {
        return p.get(key) == null ? null : p.get(key).toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Number num(Object v) {
        return v instanceof Number ? (Number) v : v instanceof String && !((String) v).isEmpty() ? Double.valueOf((String) v) : 0;
    }

    private static List<?> list(Object v) {
        return v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    private static Object call(String name, Map<String, ?> p) throws AVException {
        switch (name) {
            case "getNetTime":
                return System.currentTimeMillis();
            case "sendSysMsg":
                Map<String, Object> attrs = new HashMap<>();
                if (p.get("ext") instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) p.get("ext")).entrySet()) {
                    Object v = e.getValue();
                    if (v != null) attrs.put(String.valueOf(e.getKey()),
                            v instanceof String || v instanceof Integer || v instanceof Boolean ? v : String.valueOf(v));
                }
                String msg = str(p, "msg");
                boolean group = "chatgroups".equals(p.get("target_type"));
                for (Object to : list(p.get("touserId")))
                    if (to != null) EMServer.sendText(str(p, "from"), to.toString(), group, msg == null ? "" : msg, attrs);
                return null;
            case "register":
            case "HXregister":
                if (!EMServer.register(str(p, "username"), str(p, "password"), str(p, "nickname")))
                    throw error(400, "duplicate_unique_property_exists");
                return null;
            case "createChatGroup":
                String id = EMServer.createGroup(str(p, "owner"), str(p, "groupname"), "",
                        p.get("maxusers") == null ? 200 : num(p.get("maxusers")).intValue(), true);
                try {
                    return new JSONObject().put("data", new JSONObject().put("groupid", id).toString()).toString();
                } catch (JSONException e) {
                    throw error(1, e.getMessage());
                }
            case "memberMasAdd":
                List<String> ids = new ArrayList<>();
                for (Object u : list(p.get("userIds"))) ids.add(String.valueOf(u));
                EMServer.addMembers(str(p, "groupId"), ids);
                return null;
        }
        synchronized (AVStore.class) {
            String uid = str(p, "userId");
            switch (name) {
                case "modifyBalance": {
                    int gold = num(p.get("gold")).intValue(), type = num(p.get("type")).intValue();
                    if (num(user(uid).get("gold")).intValue() + gold < 0) throw error(1011, "Gold is not enough.");
                    charge(uid, 0, gold);
                    goldRecord(uid, gold, type == 21 ? "每日打卡" : "金币变动", type);
                    return null;
                }
                case "buyLesson": {
                    String owner = str(p, "aboutuserId"), lessonId = str(p, "lessonId");
                    double price = num(p.get("price")).doubleValue();
                    int gold = num(p.get("gold")).intValue();
                    Map<String, Object> buyer = user(uid), lesson = AVStore.row("Lesson", lessonId);
                    if (lesson == null) throw error(101, "Lesson is not found.");
                    if (price > 0 && num(buyer.get("balance")).doubleValue() < price) throw error(1010, "Balance is not enough.");
                    if (gold > 0 && num(buyer.get("gold")).intValue() < gold) throw error(1011, "Gold is not enough.");
                    String what = "课程《" + lesson.get("title") + "》";
                    charge(uid, -Math.max(price, 0), -Math.max(gold, 0));
                    if (price > 0) {
                        balanceRecord(uid, -price, 0, "购买" + what, owner);
                        if (!empty(owner) && AVStore.row("_User", owner) != null) {
                            charge(owner, price, 0);
                            balanceRecord(owner, price, 1, "出售" + what, uid);
                        }
                    }
                    if (gold > 0) goldRecord(uid, -gold, "购买" + what, 0);
                    join(lessonId, str(p, "forUserId"), str(p, "forCompanyId"), uid, 0);
                    return null;
                }
                case "authorizeLesson": {
                    List<?> lessons = list(p.get("lessonId"));
                    double total = 0;
                    for (Object x : list(p.get("price"))) total += num(x).doubleValue();
                    if (total > 0 && num(user(uid).get("balance")).doubleValue() < total) throw error(1010, "Balance is not enough.");
                    if (total > 0) {
                        charge(uid, -total, 0);
                        balanceRecord(uid, -total, 0, "授权" + lessons.size() + "个课程", str(p, "forUserId"));
                    }
                    for (Object l : lessons) join(String.valueOf(l), str(p, "forUserId"), str(p, "forCompanyId"), uid, 1);
                    return null;
                }
                case "modifyPraiseCount": {
                    user(uid);
                    AVObject u = AVObject.ref("_User", uid);
                    u.increment("praisedCount", num(p.get("num")).intValue());
                    AVStore.save(u);
                    return null;
                }
                case "modifyUser": {
                    user(uid);
                    AVObject u = AVObject.ref("_User", uid);
                    if (p.get("obj") instanceof Map)
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) p.get("obj")).entrySet()) u.put(String.valueOf(e.getKey()), e.getValue());
                    AVStore.save(u);
                    return null;
                }
                case "creatSubAvatar": {
                    Object avatar = user(uid).get("avatar");
                    String url = avatar instanceof AVFile ? ((AVFile) avatar).getUrl() : null;
                    AVObject u = AVObject.ref("_User", uid);
                    u.put("subAvatar", url == null ? "" : url);
                    AVStore.save(u);
                    return null;
                }
                case "getIngMission":
                case "getWaitingMission":
                case "getFinishedMission":
                    return missions(name, uid, str(p, "phone"));
            }
        }
        throw error(1, "Cloud function not found: " + name);
    }

    private static Map<String, Object> user(String id) throws AVException {
        Map<String, Object> r = AVStore.row("_User", id);
        if (r == null) throw error(211, "Could not find user.");
        return r;
    }

    private static void charge(String uid, double balance, int gold) {
        AVObject u = AVObject.ref("_User", uid);
        if (balance != 0) u.increment("balance", balance);
        if (gold != 0) u.increment("gold", gold);
        AVStore.save(u);
    }

    private static void balanceRecord(String uid, double price, int type, String content, String aboutUser) {
        AVObject r = AVObject.create("BalanceIncomeRecord");
        r.put("user", AVObject.ref("_User", uid));
        r.put("price", price);
        r.put("type", type);
        r.put("content", content);
        if (!empty(aboutUser)) r.put("aboutuser", AVObject.ref("_User", aboutUser));
        AVStore.save(r);
    }

    private static void goldRecord(String uid, int gold, String content, int type) {
        AVObject r = AVObject.create("GoldIncomeRecord");
        r.put("user", AVObject.ref("_User", uid));
        r.put("gold", gold);
        r.put("content", content);
        r.put("type", type);
        AVStore.save(r);
    }

    private static void join(String lessonId, String forUser, String forCompany, String uid, int type) {
        AVObject j = AVObject.create("JoinLesson");
        j.put("lesson", AVObject.ref("Lesson", lessonId));
        if (empty(forUser) && !empty(forCompany)) j.put("company", AVObject.ref("Company", forCompany));
        else j.put("user", AVObject.ref("_User", empty(forUser) ? uid : forUser));
        j.put("type", type);
        AVStore.save(j);
    }

    /** Join records of the user (by pointer or by phone). */
    private static AVQuery<AVObject> mine(String uid, String phone) {
        AVQuery<AVObject> byUser = new AVQuery<>("MissionJoinRecord");
        byUser.whereEqualTo("user", AVObject.ref("_User", uid));
        if (empty(phone)) return byUser;
        AVQuery<AVObject> byPhone = new AVQuery<>("MissionJoinRecord");
        byPhone.whereEqualTo("phone", phone);
        return AVQuery.or(Arrays.asList(byUser, byPhone));
    }

    private static HashMap<String, Object> missions(String name, String uid, String phone) throws AVException {
        Map<String, Object> u = user(uid);
        if (empty(phone)) phone = (String) (u.get("notifyPhoneNum") != null ? u.get("notifyPhoneNum") : u.get("username"));
        Date now = new Date();
        HashMap<String, Object> res = new HashMap<>();
        AVQuery<AVObject> q = mine(uid, phone), mission = new AVQuery<>("Mission");
        q.whereEqualTo("isJoin", name.equals("getWaitingMission") ? 0 : 1);
        q.orderByDescending("updatedAt");
        if (name.equals("getIngMission")) {
            mission.whereLessThanOrEqualTo("startTime", now);
            mission.whereGreaterThanOrEqualTo("endTime", now);
            q.whereLessThan("progress", 100);
            AVQuery<AVObject> done = mine(uid, phone);
            done.whereEqualTo("isJoin", 1);
            done.whereGreaterThanOrEqualTo("progress", 100);
            done.setLimit(1000);
            res.put("finishMissionCount", done.results().size());
        } else if (name.equals("getWaitingMission")) {
            mission.whereGreaterThanOrEqualTo("endTime", now);
        } else {
            mission.whereLessThan("endTime", now);
            q.orderByDescending("belongToMission.endTime");
        }
        q.whereMatchesQuery("belongToMission", mission);
        q.include("belongToMission");
        q.include("belongToMission.company");
        q.include("belongToMission.user");
        q.setLimit(1000);
        List<AVObject> records = q.results();
        res.put("missionRecords", records);
        if (name.equals("getWaitingMission")) res.put("waitingMissionCount", records.size());
        return res;
    }
}
