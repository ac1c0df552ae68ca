// Replacement for the LeanCloud backend: the in-process data (tables of rows, passwords, SMS codes)
// that AVObject, AVQuery, AVUser and AVCloud work on. Rows hold objectId/createdAt/updatedAt plus
// fields; pointers are kept as Ptr(className, objectId).
package com.avos.avoscloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class AVStore {
    static final class Ptr {
        final String cls, id;

        Ptr(String cls, String id) {
            this.cls = cls;
            this.id = id;
        }
    }

    /**
     * All tables, passwords and SMS codes live only in this process's memory and are lost when it
     * ends, unlike data held on the LeanCloud server.
     */
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>(), smsCodes = new HashMap<>();
    private static final Random random = new Random();
    private static long counter;

    private AVStore() {
    }

    public static synchronized void reset() {
        tables.clear();
        passwords.clear();
        smsCodes.clear();
        AVInstallation.current = null;
        AVUser.become(null);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AVObject> T get(String className, String objectId) {
        Map<String, Object> r = row(className, objectId);
        if (r == null) return null;
        AVObject o = AVObject.create(className);
        o.fill(r, null, null);
        return (T) o;
    }

    public static synchronized List<AVObject> all(String className) {
        List<AVObject> l = new ArrayList<>();
        for (Map<String, Object> r : table(className).values()) {
            AVObject o = AVObject.create(className);
            o.fill(r, null, null);
            l.add(o);
        }
        return l;
    }

    public static synchronized void save(AVObject o) {
        Date now = new Date();
        if (o.objectId == null) o.objectId = newId();
        Map<String, Object> r = row(o.className, o.objectId);
        boolean insert = r == null;
        if (insert) {
            r = new LinkedHashMap<>();
            r.put("objectId", o.objectId);
            r.put("createdAt", now);
            table(o.className).put(o.objectId, r);
        }
        Map<String, Object[]> ops = new LinkedHashMap<>(o.ops);
        if (insert) for (Map.Entry<String, Object> e : o.data.entrySet()) ops.put(e.getKey(), new Object[]{AVObject.SET, e.getValue()});
        for (Map.Entry<String, Object[]> e : ops.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue()[1];
            switch ((int) e.getValue()[0]) {
                case AVObject.SET:
                    v = in(v);
                    if (v == null) r.remove(k);
                    else r.put(k, v);
                    break;
                case AVObject.DEL:
                    r.remove(k);
                    break;
                case AVObject.INC:
                    r.put(k, add(r.get(k) instanceof Number ? (Number) r.get(k) : 0, (Number) v));
                    break;
                default:
                    List<Object> l = r.get(k) instanceof List ? new ArrayList<>((List<?>) r.get(k)) : new ArrayList<>();
                    for (Object x : (List<?>) v) {
                        Object s = in(x);
                        if (!contains(l, s)) l.add(s);
                    }
                    r.put(k, l);
            }
        }
        if (insert && o.className.equals("Group") && !r.containsKey("groupId")) { // the group number (群号) the server gives
            long n = 100000;
            for (Map<String, Object> g : table("Group").values()) if (g.get("groupId") instanceof Number) n = Math.max(n, ((Number) g.get("groupId")).longValue());
            r.put("groupId", n + 1);
        }
        r.put("updatedAt", now);
        if (o instanceof AVUser && ((AVUser) o).password != null) passwords.put(o.objectId, ((AVUser) o).password);
        o.createdAt = (Date) out(r.get("createdAt"), false, null);
        o.updatedAt = new Date(now.getTime());
        for (Map.Entry<String, Object[]> e : ops.entrySet())
            if (!insert && (o.fetchWhenSave || (int) e.getValue()[0] > AVObject.DEL)) o.data.put(e.getKey(), out(r.get(e.getKey()), false, null));
        o.ops.clear();
    }

    public static synchronized void delete(AVObject o) {
        if (o.objectId != null) table(o.className).remove(o.objectId);
    }

    public static synchronized boolean checkSmsCode(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    public static synchronized void setPassword(String userObjectId, String password) {
        passwords.put(userObjectId, password);
    }

    public static synchronized String password(String userObjectId) {
        return passwords.get(userObjectId);
    }

    // ---------------------------------------------------------------- package helpers

    static synchronized void sendSmsCode(String phone) {
        // The code is only written to the log, whereas the LeanCloud service texts it to the
        // phone.
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        Log.i("AVOSCloud", "SMS code for " + phone + ": " + code);
    }

    static synchronized String phoneForCode(String code) {
        for (Map.Entry<String, String> e : smsCodes.entrySet()) if (e.getValue().equals(code)) return e.getKey();
        return null;
    }

    static synchronized String newId() {
        return String.format(Locale.US, "%08x%04x%012x", System.currentTimeMillis() / 1000, ++counter & 0xffff,
                random.nextLong() & 0xffffffffffffL);
    }

    static Map<String, Map<String, Object>> table(String cls) {
        LinkedHashMap<String, Map<String, Object>> t = tables.get(cls);
        if (t == null) tables.put(cls, t = new LinkedHashMap<>());
        return t;
    }

    static Map<String, Object> row(String cls, String id) {
        Map<String, Map<String, Object>> t = tables.get(cls);
        return t == null || id == null ? null : t.get(id);
    }

    static Number add(Number a, Number b) {
        if (isInt(a) && isInt(b)) {
            long s = a.longValue() + b.longValue();
            return s == (int) s ? (Number) (int) s : (Number) s;
        }
        return a.doubleValue() + b.doubleValue();
    }

    private static boolean isInt(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /** Client value -> stored value; saves new pointed objects and uploads new files first. */
    static Object in(Object v) {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null) save(o);
            return new Ptr(o.className, o.objectId);
        }
        if (v instanceof AVFile) {
            try {
                ((AVFile) v).upload();
            } catch (AVException e) {
                throw new IllegalStateException(e.getMessage());
            }
            return ((AVFile) v).copy();
        }
        if (v instanceof Collection || v instanceof Map) return conv(v, true);
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Client value -> stored form for comparisons (no saving). */
    static Object ref(Object v) {
        if (v instanceof AVObject) return new Ptr(((AVObject) v).className, ((AVObject) v).objectId);
        if (v instanceof Collection || v instanceof Map) return conv(v, false);
        return v;
    }

    private static Object conv(Object v, boolean save) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), save ? in(e.getValue()) : ref(e.getValue()));
            return m;
        }
        List<Object> l = new ArrayList<>();
        for (Object x : (Collection<?>) v) l.add(save ? in(x) : ref(x));
        return l;
    }

    /** Stored value of field `key` -> client value, filling pointers named by the include paths. */
    static Object out(Object v, String key, Set<String> include) {
        boolean fill = false;
        Set<String> sub = new HashSet<>();
        if (include != null)
            for (String s : include) {
                if (s.equals(key)) fill = true;
                else if (s.startsWith(key + ".")) {
                    fill = true;
                    sub.add(s.substring(key.length() + 1));
                }
            }
        return out(v, fill, sub);
    }

    static Object out(Object v, boolean fill, Set<String> sub) {
        if (v instanceof Ptr) {
            AVObject o = AVObject.ref(((Ptr) v).cls, ((Ptr) v).id);
            Map<String, Object> r = fill ? row(o.className, o.objectId) : null;
            if (r != null) o.fill(r, sub, null);
            return o;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(out(x, fill, sub));
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), out(e.getValue(), false, null));
            return m;
        }
        if (v instanceof AVFile) return ((AVFile) v).copy();
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Equality of values; pointers and objects compare by objectId, files by url, numbers by value. */
    static boolean same(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        String ia = a instanceof Ptr ? ((Ptr) a).id : a instanceof AVObject ? ((AVObject) a).objectId : null;
        String ib = b instanceof Ptr ? ((Ptr) b).id : b instanceof AVObject ? ((AVObject) b).objectId : null;
        if (ia != null || ib != null) return ia != null && ia.equals(ib);
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        return a.equals(b);
    }

    static boolean contains(List<?> l, Object x) {
        for (Object y : l) if (same(x, y)) return true;
        return false;
    }
}
