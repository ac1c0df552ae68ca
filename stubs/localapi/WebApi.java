// Replacement for the app's web API endpoints (served by WebApiServer): each does its work on the backend
// replacement's data (AVStore, AVQuery) and the chat server (EMServer) and answers {"code":0,"message",["data"]},
// or a non-zero code with a message on an error (1400/1401 for a missing/unknown token on the api/ calls); also the video
// cloud's upload calls of LCUploader (open.php init, then the file POST, kept with the backend's files).
package localapi;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.hyphenate.chat.EMServer;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class WebApi {
    private static final Map<String, String> tokens = new HashMap<>();

    private WebApi() {
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(1, msg);
        }
    }

    static synchronized JSONObject handle(String path, JSONObject p) throws Exception {
        try {
            if (path.startsWith("/api/") && !path.equals("/api/mission/notifyNoJoinMember") || path.equals("/user/bindPhoneByCode")) {
                String t = s(p, "token");
                if (t.isEmpty()) throw new Fail(1400, "请求无效");
                if (!s(p, "apiUserId").equals(tokens.get(t))) throw new Fail(1401, "请求已过期");
            }
            Object data;
            switch (path) {
                case "/sns/userinfo":
                    return wechatUser(p);
                case "/open.php":
                    return videoInit(p);
                case "/upload":
                    return videoUpload(p);
                case "/user/token":
                    data = token(p);
                    break;
                case "/user/bindPhoneByCode":
                    data = bindPhone(p);
                    break;
                case "/api/user/updateInfo":
                    data = updateInfo(p);
                    break;
                case "/api/user/notifyAdmin":
                    data = p.has("serverMonth") ? addTime(p) : notifyAdmin(p);
                    break;
                case "/api/createCompany":
                    data = createCompany(p);
                    break;
                case "/api/group/kick":
                    data = kick(p);
                    break;
                case "/api/company/fireMember":
                    data = fireMember(p);
                    break;
                case "/api/company/agreeJoin":
                    data = agreeJoin(p);
                    break;
                case "/api/companyApply":
                    data = companyApply(p);
                    break;
                case "/api/company/handleApply":
                    data = handleCompanyApply(p);
                    break;
                case "/api/organization/member/modify":
                    data = modifyMember(p);
                    break;
                case "/api/company/getTrain":
                    data = train(p);
                    break;
                case "/api/company/getMissionStatistics":
                    data = missionStatistics(p);
                    break;
                case "/api/mission/apply":
                    data = missionApply(p);
                    break;
                case "/api/mission/handleApply":
                    data = handleMissionApply(p);
                    break;
                case "/api/mission/addMember":
                    data = addMember(p);
                    break;
                case "/api/mission/notifyNoJoinMember":
                    data = notifyNoJoin(p);
                    break;
                case "/api/mission/certain":
                    data = certain(p);
                    break;
                case "/api/mission/createProgressRecord":
                    data = progressRecord(p);
                    break;
                case "/api/mission/updateProgress":
                    data = updateProgress(p);
                    break;
                case "/api/missionLesson/sign":
                    data = sign(p);
                    break;
                case "/api/missionLesson/getNoSignList":
                case "/api/missionLesson/getNoExamUsers":
                    data = new JSONObject().put("missionJoinRecord", missing(p, path.endsWith("NoSignList")));
                    break;
                case "/api/missionLesson/getGoingList":
                case "/api/missionLesson/getFinishList":
                    data = signs(p, path.endsWith("FinishList"));
                    break;
                case "/api/missionLesson/notifyNoSign":
                    data = notifyNoSign(p);
                    break;
                case "/api/exam/updateCount":
                    data = examCount(p);
                    break;
                case "/api/exam/record":
                    data = examRecord(p);
                    break;
                default:
                    return null;
            }
            JSONObject ok = new JSONObject().put("code", 0).put("message", "成功");
            return data == null ? ok : ok.put("data", data);
        } catch (Fail f) {
            return new JSONObject().put("code", f.code).put("message", f.getMessage());
        }
    }

    // ---------------------------------------------------------------- video cloud uploads (LCUploader)

    private static final Map<String, String> uploads = new HashMap<>();

    private static JSONObject videoInit(JSONObject p) throws Exception {
        if (!s(p, "api").equals("video.upload.init") || s(p, "video_name").isEmpty())
            return new JSONObject().put("code", 10001).put("message", "不支持的请求");
        String token = UUID.randomUUID().toString().replace("-", "");
        uploads.put(token, s(p, "video_name"));
        return new JSONObject().put("code", 0).put("message", "").put("data", new JSONObject()
                .put("upload_url", WebApiServer.rewrite("http://api.letvcloud.com/upload?token=" + token) + "&resume=no")
                .put("video_id", String.valueOf(10000 + uploads.size())).put("video_unique", token.substring(0, 10)));
    }

    private static JSONObject videoUpload(JSONObject p) throws Exception {
        String name = uploads.remove(s(p, "token"));
        byte[] b = p.opt("body") instanceof byte[] ? (byte[]) p.opt("body") : null;
        if (name == null || b == null) return new JSONObject().put("status", 401).put("msg", "token无效");
        String text = new String(b, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--");
        File tmp = File.createTempFile("upload", name);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(b, start, end - start);
        }
        AVFile f = AVFile.withFile(name, tmp);
        f.saveInBackground(null);
        tmp.delete();
        return new JSONObject().put("status", 200).put("msg", "ok").put("downloadUrl", f.getUrl());
    }

    // ---------------------------------------------------------------- users and companies

    private static JSONObject wechatUser(JSONObject p) throws Exception {
        Map<String, String> id = UMShareAPI.identity();
        // Only the access_token is compared with the signed-in identity. WeChat's sns/userinfo
        // endpoint also requires an openid, and this stub does not check it.
        if (id == null || !id.get("access_token").equals(s(p, "access_token")))
            return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
        // WeChat's sns/userinfo gives the user's actual sex (0, 1 or 2) and fields such as
        // province, city, country and privilege. This stub always answers sex 0 and leaves those
        // other fields out.
        return new JSONObject().put("openid", id.get("openid")).put("unionid", id.get("unionid"))
                .put("nickname", id.get("nickname")).put("headimgurl", id.get("headimgurl")).put("sex", 0);
    }

    /** A token for the user whose password, or the access token of whose WeChat sign-in, the request gives. */
    private static Object token(JSONObject p) throws Exception {
        AVObject u = user(s(p, "userId"));
        JSONObject auth = u.toJSONObject().optJSONObject("authData"), wechat = auth == null ? null : auth.optJSONObject("weixin");
        boolean byPassword = !s(p, "password").isEmpty() && s(p, "password").equals(AVStore.password(u.getObjectId()));
        if (!byPassword && (s(p, "authData").isEmpty() || wechat == null || !s(p, "authData").equals(wechat.optString("access_token"))))
            throw new Fail("身份验证失败");
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.getObjectId());
        return new JSONObject().put("token", t);
    }

    private static Object bindPhone(JSONObject p) throws Exception {
        String uid = self(p, "userId"), phone = s(p, "phone");
        if (!AVStore.checkSmsCode(phone, s(p, "code"))) throw new Fail("验证码错误");
        for (AVObject o : find("_User", "notifyPhoneNum", phone))
            if (!o.getObjectId().equals(uid)) throw new Fail("此号码已被使用");
        AVObject u = ptr("_User", uid);
        u.put("notifyPhoneNum", phone);
        AVStore.save(u);
        return null;
    }

    private static Object updateInfo(JSONObject p) throws Exception {
        AVObject u = ptr("_User", user(s(p, "username")).getObjectId());
        u.put("nickname", s(p, "nickname"));
        AVStore.save(u);
        return null;
    }

    private static Object notifyAdmin(JSONObject p) throws Exception {
        String from = s(p, "from").isEmpty() ? "new_msg_notify" : s(p, "from");
        for (String admin : admins(company(s(p, "companyId")))) tell(from, admin, s(p, "message"));
        return null;
    }

    private static Object addTime(JSONObject p) throws Exception {
        String uid = self(p, "userId");
        AVObject c = company(id(user(uid).getAVObject("belongToCompany")));
        int months = p.optInt("serverMonth");
        pay(uid, months, "企业" + c.getString("companyName") + "续费" + months + "个月");
        Date end = c.getDate("serverTime");
        AVObject w = ptr("Company", c.getObjectId());
        w.put("serverTime", plusMonths(end == null || end.before(new Date()) ? new Date() : end, months));
        AVStore.save(w);
        return null;
    }

    private static Object createCompany(JSONObject p) throws Exception {
        String uid = self(p, "founder"), name = s(p, "companyName");
        if (user(uid).getAVObject("belongToCompany") != null) throw new Fail("你已加入企业，不能再创建企业");
        if (name.isEmpty()) throw new Fail("企业名称不能为空");
        int months = p.optInt("serverMonth");
        pay(uid, months, "创建企业" + name);
        String group = EMServer.createGroup(uid, name, "", 2000, false);
        int number = 100000;
        for (AVObject o : AVStore.all("Company")) number = Math.max(number, o.getInt("companyId"));
        number++;
        AVObject c = new AVObject("Company");
        c.put("companyName", name);
        c.put("industry", s(p, "industry"));
        c.put("founder", ptr("_User", uid));
        c.put("companyId", number);
        c.put("groupId", group);
        c.put("staffCount", 1);
        c.put("isAuthenticate", 0);
        c.put("serverTime", plusMonths(new Date(), months));
        AVStore.save(c);
        AVObject g = new AVObject("Group");
        g.put("name", name);
        g.put("hxGroupId", group);
        g.put("groupId", number);
        g.put("type", 1);
        g.put("creator", ptr("_User", uid));
        g.put("company", ptr("Company", c.getObjectId()));
        AVStore.save(g);
        AVObject u = ptr("_User", uid);
        u.put("belongToCompany", ptr("Company", c.getObjectId()));
        u.put("isAdmin", 1);
        AVStore.save(u);
        return new JSONObject().put("company", new JSONObject().put("objectId", c.getObjectId())
                .put("companyId", number).put("companyName", name).put("groupId", group));
    }

    /** Checks the group against the backend's records; the chat membership is left to the app's removeUserFromGroup. */
    private static Object kick(JSONObject p) throws Exception {
        if (find("Group", "hxGroupId", s(p, "group_id")).isEmpty()) throw new Fail("群组不存在");
        return null;
    }

    private static Object fireMember(JSONObject p) throws Exception {
        String mid = s(p, "memberId"), me = s(p, "apiUserId");
        AVObject c = company(id(user(mid).getAVObject("belongToCompany")));
        if (!me.equals(mid) && !admins(c).contains(me)) throw new Fail("没有权限");
        AVObject u = ptr("_User", mid);
        u.remove("belongToCompany");
        u.remove("belongToDepartment");
        u.put("isAdmin", 0);
        AVStore.save(u);
        AVObject w = ptr("Company", c.getObjectId());
        w.increment("staffCount", -1);
        AVStore.save(w);
        // a member who leaves by himself makes no chat call; an admin's removal leaves the chat group to the app, as group/kick does
        if (me.equals(mid)) {
            try {
                EMServer.removeMember(c.getString("groupId"), mid);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    private static Object agreeJoin(JSONObject p) throws Exception {
        AVObject c = company(s(p, "companyId"));
        if (!admins(c).contains(s(p, "apiUserId"))) throw new Fail("没有权限");
        for (String uid : strings(p, "userIds")) joinCompany(c, uid, null);
        return null;
    }

    private static Object companyApply(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), c = company(s(p, "companyId"));
        if (c.getObjectId().equals(id(u.getAVObject("belongToCompany")))) throw new Fail("你已是该企业成员");
        if (!find("CompanyApply", "applier", u, "applyCompany", c, "status", 0).isEmpty())
            throw new Fail("你已申请加入过了，请耐心等候");
        AVObject a = new AVObject("CompanyApply");
        a.put("applier", ptr("_User", u.getObjectId()));
        a.put("applyCompany", ptr("Company", c.getObjectId()));
        a.put("receiver", ptr("_User", id(c.getAVObject("founder"))));
        a.put("status", 0);
        a.put("realName", s(p, "realName"));
        a.put("jobTitle", s(p, "jobTitle"));
        List<AVObject> departments = new ArrayList<>();
        for (String d : strings(p, "department")) departments.add(ptr("Department", d));
        a.put("department", departments);
        AVStore.save(a);
        for (String admin : admins(c)) tell("new_msg_apply", admin, name(u) + "申请加入" + c.getString("companyName"));
        return new JSONObject().put("objectId", a.getObjectId());
    }

    private static Object handleCompanyApply(JSONObject p) throws Exception {
        int type = p.optInt("handleType");
        String me = s(p, "apiUserId");
        for (String aid : strings(p, "companyApplyId")) {
            AVObject a = get("CompanyApply", aid, "申请");
            if (a.getInt("status") != 0) throw new Fail("该申请已处理");
            String applier = id(a.getAVObject("applier")), what;
            if (a.getAVObject("applyCompany") != null) {
                AVObject c = company(id(a.getAVObject("applyCompany")));
                if (!admins(c).contains(me)) throw new Fail("没有权限");
                if (type == 0) joinCompany(c, applier, a);
                what = c.getString("companyName");
            } else {
                AVObject g = AVStore.get("Group", id(a.getAVObject("applyGroup")));
                what = g == null ? "" : str(g.getString("name"));
            }
            AVObject w = ptr("CompanyApply", aid);
            w.put("status", type == 0 ? 1 : 2);
            w.put("handler", ptr("_User", me));
            AVStore.save(w);
            tell("new_msg_notify", applier, name(user(me)) + (type == 0 ? "同意" : "拒绝") + "你加入" + what);
        }
        return null;
    }

    private static void joinCompany(AVObject c, String uid, AVObject apply) throws Exception {
        String current = id(user(uid).getAVObject("belongToCompany"));
        if (current != null && !current.equals(c.getObjectId())) throw new Fail("该用户已加入其他企业");
        AVObject u = ptr("_User", uid);
        u.put("belongToCompany", ptr("Company", c.getObjectId()));
        if (current == null) u.put("isAdmin", 0);
        if (apply != null) {
            u.put("realName", apply.getString("realName"));
            u.put("jobTitle", apply.getString("jobTitle"));
            if (apply.getList("department") != null) u.put("belongToDepartment", apply.getList("department"));
        }
        AVStore.save(u);
        if (current == null) {
            AVObject w = ptr("Company", c.getObjectId());
            w.increment("staffCount", 1);
            AVStore.save(w);
        }
        enter(c.getString("groupId"), uid);
    }

    private static Object modifyMember(JSONObject p) throws Exception {
        String uid = s(p, "userId"), me = s(p, "apiUserId");
        AVObject target = user(uid);
        if (!me.equals(uid) && (target.getAVObject("belongToCompany") == null
                || !admins(company(id(target.getAVObject("belongToCompany")))).contains(me))) throw new Fail("没有权限");
        AVObject u = ptr("_User", uid);
        List<AVObject> departments = new ArrayList<>();
        for (String d : strings(p, "departmentIds")) departments.add(ptr("Department", d));
        u.put("belongToDepartment", departments);
        for (String k : new String[]{"nickname", "realName", "jobTitle"}) if (p.has(k)) u.put(k, s(p, k));
        AVStore.save(u);
        return null;
    }

    private static Object train(JSONObject p) throws Exception {
        int type = p.optInt("type");
        Calendar from = Calendar.getInstance();
        if (p.optInt("year") > 0) from.set(Calendar.YEAR, p.optInt("year"));
        int month = type == 2 ? 0 : type == 1 ? (p.optInt("quarter") > 0 ? p.optInt("quarter") - 1 : from.get(Calendar.MONTH) / 3) * 3
                : p.optInt("month") > 0 ? p.optInt("month") - 1 : from.get(Calendar.MONTH);
        from.set(from.get(Calendar.YEAR), month, 1, 0, 0, 0);
        Date start = from.getTime(), end = plusMonths(start, type == 2 ? 12 : type == 1 ? 3 : 1), now = new Date();
        int missions = 0, finished = 0, joins = 0;
        for (AVObject m : find("Mission", "company", company(s(p, "companyId")))) {
            Date begin = m.getDate("startTime");
            if (begin == null || begin.before(start) || !begin.before(end)) continue;
            missions++;
            if (m.getDate("endTime") != null && m.getDate("endTime").before(now)) finished++;
            joins += find("MissionJoinRecord", "belongToMission", m, "isJoin", 1).size();
        }
        return new JSONObject().put("finishMissionCount", finished).put("joinMemberCount", joins)
                .put("averageCount", missions == 0 ? 0 : joins / missions);
    }

    private static Object missionStatistics(JSONObject p) throws Exception {
        int all = 0, joined = 0, done = 0;
        for (AVObject m : find("Mission", "company", company(s(p, "companyId")))) {
            for (AVObject r : find("MissionJoinRecord", "belongToMission", m)) {
                all++;
                if (r.getInt("isJoin") == 1) joined++;
                if (r.getInt("isJoin") == 1 && r.getInt("progress") >= 100) done++;
            }
        }
        return new JSONObject().put("participationRate", all == 0 ? 0.0 : (double) joined / all)
                .put("finishRate", joined == 0 ? 0.0 : (double) done / joined);
    }

    // ---------------------------------------------------------------- missions

    private static Object missionApply(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), m = get("Mission", s(p, "missionId"), "任务");
        AVObject r = joinRecord(m, u.getObjectId(), phone(u));
        if (r != null && r.getInt("isJoin") == 1) throw new Fail("你已参加该任务");
        AVQuery<AVObject> q = new AVQuery<>("MissionApplyRecord");
        q.whereEqualTo("belongToMission", m);
        q.whereEqualTo("user", u);
        q.whereNotEqualTo("status", 2);
        if (!q.find().isEmpty()) throw new Fail("你已申请过该任务，请耐心等候");
        AVObject a = new AVObject("MissionApplyRecord");
        a.put("belongToMission", ptr("Mission", m.getObjectId()));
        a.put("user", ptr("_User", u.getObjectId()));
        a.put("status", 0);
        a.put("remark", s(p, "remark"));
        AVStore.save(a);
        for (String to : managers(m)) tell("new_mission_apply", to, name(u) + "申请参加任务" + m.getString("name"));
        return new JSONObject().put("objectId", a.getObjectId());
    }

    private static Object handleMissionApply(JSONObject p) throws Exception {
        int type = p.optInt("handleType");
        String me = s(p, "apiUserId");
        for (String aid : strings(p, "missionApplyId")) {
            AVObject a = get("MissionApplyRecord", aid, "申请");
            if (a.getInt("status") != 0) throw new Fail("该申请已处理");
            AVObject m = get("Mission", id(a.getAVObject("belongToMission")), "任务");
            if (!managers(m).contains(me)) throw new Fail("没有权限");
            String applier = id(a.getAVObject("user"));
            if (type == 0) joinMission(m, applier, joinRecord(m, applier, phone(user(applier))));
            AVObject w = ptr("MissionApplyRecord", aid);
            w.put("status", type == 0 ? 1 : 2);
            AVStore.save(w);
            tell("new_msg_notify", applier, name(user(me)) + (type == 0 ? "同意" : "拒绝") + "你参加任务" + m.getString("name"));
        }
        return null;
    }

    private static Object addMember(JSONObject p) throws Exception {
        AVObject m = get("Mission", s(p, "missionId"), "任务");
        List<String> ids = strings(p, "userIds"), phones = strings(p, "userPhones"), names = strings(p, "userNames");
        if (ids.isEmpty()) {
            ids = Collections.singletonList("");
            phones = Collections.singletonList(s(p, "phone"));
            names = Collections.singletonList(s(p, "joinName"));
        }
        String from = name(user(s(p, "apiUserId")));
        for (int i = 0; i < ids.size(); i++) {
            String uid = ids.get(i), phone = i < phones.size() ? phones.get(i) : "";
            if (uid.isEmpty() && phone.isEmpty() || joinRecord(m, uid, phone) != null) continue;
            AVObject r = new AVObject("MissionJoinRecord");
            r.put("belongToMission", ptr("Mission", m.getObjectId()));
            if (!uid.isEmpty()) r.put("user", ptr("_User", uid));
            r.put("phone", phone);
            r.put("joinName", i < names.size() ? names.get(i) : "");
            r.put("isJoin", 0);
            r.put("progress", 0);
            AVStore.save(r);
            tell("new_msg_notify", uid.isEmpty() ? userByPhone(phone) : uid, from + "邀请你参加任务" + m.getString("name"));
        }
        return null;
    }

    private static Object notifyNoJoin(JSONObject p) throws Exception {
        AVObject m = get("Mission", s(p, "missionId"), "任务");
        List<String> phones = strings(p, "phones");
        int sent = 0;
        for (AVObject r : find("MissionJoinRecord", "belongToMission", m, "isJoin", 0)) {
            if (p.optInt("sendType") == 1 && !phones.contains(r.getString("phone"))) continue;
            String to = r.getAVObject("user") != null ? id(r.getAVObject("user")) : userByPhone(r.getString("phone"));
            if (to != null) sent++;
            tell("new_msg_notify", to, "请尽快参加任务" + m.getString("name"));
        }
        return new JSONObject().put("count", sent);
    }

    private static Object certain(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), m = get("Mission", s(p, "missionId"), "任务");
        AVObject r = joinRecord(m, u.getObjectId(), s(p, "phone").isEmpty() ? phone(u) : s(p, "phone"));
        if (r == null) throw new Fail("没有该任务的邀请");
        if (p.optInt("joinType") == 0) joinMission(m, u.getObjectId(), r);
        else {
            AVObject w = ptr("MissionJoinRecord", r.getObjectId());
            w.put("isJoin", 2);
            AVStore.save(w);
        }
        return null;
    }

    private static void joinMission(AVObject m, String uid, AVObject r) throws Exception {
        if (r != null && r.getInt("isJoin") == 1) return;
        AVObject u = user(uid), w = r == null ? new AVObject("MissionJoinRecord") : ptr("MissionJoinRecord", r.getObjectId());
        if (r == null) {
            w.put("belongToMission", ptr("Mission", m.getObjectId()));
            w.put("phone", phone(u));
            w.put("joinName", name(u));
            w.put("progress", 0);
        }
        w.put("user", ptr("_User", uid));
        w.put("isJoin", 1);
        AVStore.save(w);
        AVObject mw = ptr("Mission", m.getObjectId());
        mw.increment("joinUserCount", 1);
        AVStore.save(mw);
        AVObject uw = ptr("_User", uid);
        uw.increment("experience", 100);
        uw.increment("joinMissionCount", 1);
        AVStore.save(uw);
        enter(m.getString("hxGroupId"), uid);
    }

    private static Object sign(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), ml = get("MissionLesson", s(p, "missionLessonId"), "课程");
        AVObject m = get("Mission", id(ml.getAVObject("belongToMission")), "任务");
        AVObject r = joinRecord(m, u.getObjectId(), phone(u));
        if (r == null || r.getInt("isJoin") != 1) throw new Fail("你还没有参加该任务");
        if (!find("MissionLessonSign", "belongToMissionLesson", ml, "user", u).isEmpty()) throw new Fail("你已经签到过了");
        AVObject sign = new AVObject("MissionLessonSign");
        sign.put("belongToMissionLesson", ptr("MissionLesson", ml.getObjectId()));
        sign.put("belongToMission", ptr("Mission", m.getObjectId()));
        sign.put("user", ptr("_User", u.getObjectId()));
        sign.put("progress", 0);
        JSONArray geo = p.optJSONArray("geoLocation");
        if (geo != null && geo.length() == 2) sign.put("location", new AVGeoPoint(geo.getDouble(0), geo.getDouble(1)));
        AVStore.save(sign);
        reward(u.getObjectId(), 50, point(ml, 0), "课程签到", title(ml));
        return new JSONObject().put("signRecord", new JSONObject().put("objectId", sign.getObjectId()).put("progress", 0));
    }

    private static Object progressRecord(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), m = get("Mission", s(p, "missionId"), "任务"), section = get("Section", s(p, "sectionId"), "小节");
        AVObject r = joinRecord(m, u.getObjectId(), phone(u));
        if (r == null || r.getInt("isJoin") != 1) throw new Fail("你还没有参加该任务");
        List<AVObject> old = find("MissionProgressRecord", "belongToMission", m, "belongToSection", section, "user", u);
        AVObject record = old.isEmpty() ? new AVObject("MissionProgressRecord") : old.get(0);
        if (old.isEmpty()) {
            record.put("belongToMission", ptr("Mission", m.getObjectId()));
            record.put("belongToSection", ptr("Section", section.getObjectId()));
            record.put("user", ptr("_User", u.getObjectId()));
            AVStore.save(record);
        }
        return new JSONObject().put("progressRecord", new JSONObject().put("objectId", record.getObjectId()));
    }

    private static Object updateProgress(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), ml = get("MissionLesson", s(p, "missionLessonId"), "课程");
        List<AVObject> own = find("MissionLessonSign", "belongToMissionLesson", ml, "user", u);
        if (own.isEmpty()) throw new Fail("你还没有签到");
        AVObject w = ptr("MissionLessonSign", own.get(0).getObjectId());
        w.put("progress", Math.max(0, Math.min(100, p.optInt("progress"))));
        if (p.optInt("isFinishExam") == 1) w.put("isFinishExam", 1);
        AVStore.save(w);
        AVObject m = get("Mission", id(ml.getAVObject("belongToMission")), "任务");
        List<AVObject> lessons = find("MissionLesson", "belongToMission", m);
        int total = 0;
        for (AVObject l : lessons)
            for (AVObject sg : find("MissionLessonSign", "belongToMissionLesson", l, "user", u)) total += sg.getInt("progress");
        int progress = total / Math.max(1, lessons.size());
        AVObject r = joinRecord(m, u.getObjectId(), phone(u));
        if (r != null) {
            AVObject rw = ptr("MissionJoinRecord", r.getObjectId());
            rw.put("progress", progress);
            AVStore.save(rw);
            if (r.getInt("progress") < 100 && progress >= 100) {
                AVObject uw = ptr("_User", u.getObjectId());
                uw.increment("finishMissionCount", 1);
                AVStore.save(uw);
                reward(u.getObjectId(), 0, m.getInt("companyPoint"), "完成任务", m.getString("name"));
            }
        }
        return new JSONObject().put("progress", progress);
    }

    /** The join records of the mission's members who have not signed (sign) or not taken the exam of the mission lesson. */
    private static List<AVObject> missingRecords(JSONObject p, boolean sign) throws Exception {
        AVObject ml = get("MissionLesson", s(p, "missionLessonId"), "课程");
        String mid = s(p, "missionId").isEmpty() ? id(ml.getAVObject("belongToMission")) : s(p, "missionId");
        Set<String> done = new HashSet<>();
        for (AVObject o : find(sign ? "MissionLessonSign" : "ExamRecord", "belongToMissionLesson", ml))
            done.add(id(o.getAVObject(sign ? "user" : "belongToUser")));
        List<AVObject> out = new ArrayList<>();
        for (AVObject r : find("MissionJoinRecord", "belongToMission", get("Mission", mid, "任务"), "isJoin", 1)) {
            String uid = id(r.getAVObject("user"));
            if (uid != null && !done.contains(uid)) out.add(r);
        }
        return out;
    }

    private static JSONArray missing(JSONObject p, boolean sign) throws Exception {
        JSONArray out = new JSONArray();
        for (AVObject r : missingRecords(p, sign))
            out.put(new JSONObject().put("objectId", r.getObjectId()).put("phone", str(r.getString("phone")))
                    .put("joinName", str(r.getString("joinName"))).put("isJoin", 1).put("progress", r.getInt("progress"))
                    .put("user", userJson(user(id(r.getAVObject("user"))))));
        return out;
    }

    private static JSONArray signs(JSONObject p, boolean finished) throws Exception {
        JSONArray out = new JSONArray();
        for (AVObject sg : find("MissionLessonSign", "belongToMissionLesson", get("MissionLesson", s(p, "missionLessonId"), "课程"))) {
            if (sg.getInt("progress") >= 100 != finished || sg.getAVObject("user") == null) continue;
            out.put(new JSONObject().put("objectId", sg.getObjectId()).put("progress", sg.getInt("progress"))
                    .put("user", userJson(user(id(sg.getAVObject("user"))))));
        }
        return out;
    }

    private static Object notifyNoSign(JSONObject p) throws Exception {
        AVObject ml = get("MissionLesson", s(p, "missionLessonId"), "课程");
        List<String> to = new ArrayList<>();
        if (!s(p, "userId").isEmpty()) to.add(s(p, "userId"));
        else for (AVObject r : missingRecords(p, true)) to.add(id(r.getAVObject("user")));
        for (String uid : to) tell("new_msg_notify", user(uid).getObjectId(), "请尽快签到课程《" + title(ml) + "》");
        return null;
    }

    // ---------------------------------------------------------------- exams

    private static Object examCount(JSONObject p) throws Exception {
        AVObject subject = get("Subject", s(p, "subjectId"), "题目");
        JSONArray answer = p.optJSONArray("answer");
        List<?> old = subject.getList("count");
        List<Integer> count = new ArrayList<>();
        for (int i = 0; answer != null && i < answer.length(); i++)
            count.add((old != null && i < old.size() ? ((Number) old.get(i)).intValue() : 0) + answer.optInt(i));
        AVObject w = ptr("Subject", subject.getObjectId());
        w.put("count", count);
        w.increment("answerCount", 1);
        AVStore.save(w);
        return null;
    }

    private static Object examRecord(JSONObject p) throws Exception {
        AVObject u = user(self(p, "userId")), exam = get("Exam", s(p, "examId"), "考试");
        AVObject ml = s(p, "missionLessonId").isEmpty() ? null : get("MissionLesson", s(p, "missionLessonId"), "课程");
        int score = p.optInt("score");
        List<AVObject> old = find("ExamRecord", "belongToExam", exam, "belongToUser", u, "belongToMissionLesson", ml);
        boolean first = old.isEmpty(), passed = score >= 60, was = !first && old.get(0).getInt("score") >= 60;
        int delta = score - (first ? 0 : old.get(0).getInt("score")), passDelta = (passed ? 1 : 0) - (was ? 1 : 0);
        AVObject r = first ? new AVObject("ExamRecord") : ptr("ExamRecord", old.get(0).getObjectId());
        if (first) {
            r.put("belongToExam", ptr("Exam", exam.getObjectId()));
            r.put("belongToUser", ptr("_User", u.getObjectId()));
            if (ml != null) r.put("belongToMissionLesson", ptr("MissionLesson", ml.getObjectId()));
        }
        r.put("score", score);
        r.put("examType", p.optInt("examType"));
        r.put("rightNum", list(p.optJSONArray("rightNum")));
        r.put("wrongNum", list(p.optJSONArray("wrongNum")));
        r.put("answer", list(p.optJSONArray("answer")));
        AVStore.save(r);
        count(ptr("_User", u.getObjectId()), first, passDelta, delta, "joinExamCount", "passExamCount", "totalExamScore");
        if (ml != null) count(ptr("MissionLesson", ml.getObjectId()), first, passDelta, delta, "examJoinNum", "passedNum", "totalScore");
        if (ml != null && passDelta > 0) reward(u.getObjectId(), 0, point(ml, 1), "考试通过", exam.getString("name"));
        return new JSONObject().put("examRecordId", r.getObjectId());
    }

    private static void count(AVObject target, boolean first, int passDelta, int scoreDelta, String joined, String passed, String total) {
        if (first) target.increment(joined, 1);
        if (passDelta != 0) target.increment(passed, passDelta);
        target.increment(total, scoreDelta);
        AVStore.save(target);
    }

    // ---------------------------------------------------------------- helpers

    private static String s(JSONObject p, String k) {
        return p.isNull(k) ? "" : p.optString(k, "");
    }

    /** The user id under key, which must be the caller's own (apiUserId). */
    private static String self(JSONObject p, String key) throws Fail {
        if (!s(p, key).equals(s(p, "apiUserId"))) throw new Fail("没有权限");
        return s(p, key);
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static String id(AVObject o) {
        return o == null ? null : o.getObjectId();
    }

    /** A list parameter: a JSON array or a comma-separated string. */
    private static List<String> strings(JSONObject p, String k) {
        List<String> out = new ArrayList<>();
        JSONArray a = p.optJSONArray(k);
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.isNull(i) ? "" : a.optString(i));
        else for (String v : s(p, k).split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private static List<Object> list(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.opt(i));
        return out;
    }

    private static AVObject ptr(String cls, String id) {
        AVObject o = new AVObject(cls);
        o.setObjectId(id);
        return o;
    }

    private static AVObject get(String cls, String id, String what) throws Fail {
        AVObject o = id == null || id.isEmpty() ? null : AVStore.get(cls, id);
        if (o == null) throw new Fail(what + "不存在");
        return o;
    }

    private static AVObject user(String id) throws Fail {
        return get("_User", id, "用户");
    }

    private static AVObject company(String id) throws Fail {
        return get("Company", id, "企业");
    }

    /** Rows of cls whose keys equal the values (AVObject values compare as pointers, null as missing). */
    private static List<AVObject> find(String cls, Object... keyValues) throws Exception {
        AVQuery<AVObject> q = new AVQuery<>(cls);
        for (int i = 0; i < keyValues.length; i += 2) q.whereEqualTo((String) keyValues[i], keyValues[i + 1]);
        q.limit(1000);
        return q.find();
    }

    private static String phone(AVObject u) {
        return u.getString("notifyPhoneNum") != null ? u.getString("notifyPhoneNum") : str(u.getString("username"));
    }

    private static String name(AVObject u) {
        String real = u.getString("realName");
        return real != null && !real.isEmpty() ? real : str(u.getString("nickname"));
    }

    private static String userByPhone(String phone) throws Exception {
        if (phone == null || phone.isEmpty()) return null;
        List<AVObject> l = find("_User", "notifyPhoneNum", phone);
        if (l.isEmpty()) l = find("_User", "username", phone);
        return l.isEmpty() ? null : l.get(0).getObjectId();
    }

    /** The founder and the admins of the company. */
    private static Set<String> admins(AVObject c) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        if (c.getAVObject("founder") != null) out.add(id(c.getAVObject("founder")));
        for (AVObject u : find("_User", "belongToCompany", c, "isAdmin", 1)) out.add(u.getObjectId());
        return out;
    }

    /** Who handles a mission's applications: its creator and its company's admins. */
    private static Set<String> managers(AVObject m) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        if (m.getAVObject("user") != null) out.add(id(m.getAVObject("user")));
        AVObject c = AVStore.get("Company", id(m.getAVObject("company")));
        if (c != null) out.addAll(admins(c));
        return out;
    }

    /** The user's join record of the mission, by user pointer or by phone. */
    private static AVObject joinRecord(AVObject m, String uid, String phone) throws Exception {
        List<AVQuery<AVObject>> either = new ArrayList<>();
        if (uid != null && !uid.isEmpty()) either.add(new AVQuery<AVObject>("MissionJoinRecord").whereEqualTo("user", ptr("_User", uid)));
        if (phone != null && !phone.isEmpty()) either.add(new AVQuery<AVObject>("MissionJoinRecord").whereEqualTo("phone", phone));
        if (either.isEmpty()) return null;
        AVQuery<AVObject> q = AVQuery.or(either);
        q.whereEqualTo("belongToMission", m);
        List<AVObject> l = q.find();
        return l.isEmpty() ? null : l.get(0);
    }

    private static int point(AVObject ml, int i) {
        List<?> points = ml.getList("points");
        try {
            return points != null && points.size() > i ? Integer.parseInt(String.valueOf(points.get(i)).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String title(AVObject ml) {
        AVObject lesson = AVStore.get("Lesson", id(ml.getAVObject("lesson")));
        return lesson == null ? "" : str(lesson.getString("title"));
    }

    /** Experience and company points for the user; the points get a CompanyPointRecord. */
    private static void reward(String uid, int experience, int point, String content, String detail) {
        AVObject u = ptr("_User", uid);
        if (experience != 0) u.increment("experience", experience);
        if (point > 0) u.increment("companyPoint", point);
        AVStore.save(u);
        if (point <= 0) return;
        AVObject r = new AVObject("CompanyPointRecord");
        r.put("user", ptr("_User", uid));
        r.put("point", point);
        r.put("content", content);
        r.put("detail", detail);
        AVStore.save(r);
    }

    /** Charges the company service term (3, 12, 24 or 36 months) to the user's balance. */
    private static void pay(String uid, int months, String content) throws Fail {
        int price = months == 3 ? 99 : months == 12 ? 2999 : months == 24 ? 4999 : months == 36 ? 6999 : -1;
        if (price < 0) throw new Fail("请选择企业服务时长");
        if (user(uid).getDouble("balance") < price) throw new Fail("余额不足");
        AVObject u = ptr("_User", uid);
        u.increment("balance", -price);
        AVStore.save(u);
        AVObject r = new AVObject("BalanceIncomeRecord");
        r.put("user", ptr("_User", uid));
        r.put("price", (double) -price);
        r.put("type", 0);
        r.put("content", content);
        AVStore.save(r);
    }

    private static Date plusMonths(Date from, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    private static void enter(String groupId, String uid) {
        if (groupId == null || groupId.isEmpty()) return;
        try {
            EMServer.addMembers(groupId, Collections.singletonList(uid));
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static void tell(String from, String to, String text) {
        if (to != null) EMServer.sendText(from, to, false, text, null);
    }

    private static JSONObject userJson(AVObject u) throws Exception {
        AVFile avatar = u.getAVFile("avatar");
        JSONArray departments = new JSONArray();
        if (u.getList("belongToDepartment") != null)
            for (Object d : u.getList("belongToDepartment")) {
                AVObject dep = d instanceof AVObject ? AVStore.get("Department", ((AVObject) d).getObjectId()) : null;
                if (dep != null) departments.put(new JSONObject().put("objectId", dep.getObjectId()).put("name", str(dep.getString("name"))));
            }
        return new JSONObject().put("objectId", u.getObjectId()).put("nickname", str(u.getString("nickname")))
                .put("realName", str(u.getString("realName"))).put("jobTitle", str(u.getString("jobTitle")))
                .put("notifyPhoneNum", phone(u)).put("isAdmin", u.getInt("isAdmin"))
                .put("avatar", new JSONObject().put("url", avatar == null ? "" : str(avatar.getUrl())))
                .put("belongToDepartment", departments);
    }
}
