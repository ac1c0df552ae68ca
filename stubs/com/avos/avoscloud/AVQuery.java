// Replacement for the LeanCloud SDK AVQuery: constraints, or-queries, include, selectKeys, ordering
// and paging evaluated against the in-process rows of AVStore.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVQuery<T extends AVObject> {
    final String className;
    private final List<Object[]> conditions = new ArrayList<>(); // {key, op, value}
    private List<AVQuery<T>> ors;
    private final Set<String> include = new HashSet<>();
    private Set<String> select;
    private final List<String> order = new ArrayList<>(); // "+key" / "-key"
    private int skip, limit = 100;
    String extract; // follow queries return this pointer field of each row

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        q.ors = new ArrayList<>(queries);
        return q;
    }

    private AVQuery<T> where(String key, String op, Object value) {
        conditions.add(new Object[]{key, op, value});
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, "ne", value);
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        return where(key, "in", values);
    }

    public AVQuery<T> whereContains(String key, String substring) {
        return where(key, "has", substring);
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return where(key, "gt", value);
    }

    public AVQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        return where(key, "ge", value);
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        return where(key, "lt", value);
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        return where(key, "le", value);
    }

    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        return where(key, "mq", query);
    }

    public AVQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    public AVQuery<T> selectKeys(Collection<String> keys) {
        select = new HashSet<>();
        for (String k : keys) select.add(k.split("\\.")[0]);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        return addAscendingOrder(key);
    }

    public AVQuery<T> orderByDescending(String key) {
        order.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addAscendingOrder(String key) {
        order.add("+" + key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> limit(int n) {
        return setLimit(n);
    }

    public AVQuery<T> setLimit(int n) {
        limit = Math.min(n, 1000);
        return this;
    }

    public AVQuery<T> skip(int n) {
        return setSkip(n);
    }

    public AVQuery<T> setSkip(int n) {
        skip = n;
        return this;
    }

    // ---------------------------------------------------------------- evaluation

    boolean matches(Map<String, Object> row) {
        for (Object[] c : conditions) if (!test(row.get((String) c[0]), (String) c[1], c[2])) return false;
        if (ors == null) return true;
        for (AVQuery<T> q : ors) if (q.matches(row)) return true;
        return false;
    }

    private static boolean test(Object v, String op, Object arg) {
        switch (op) {
            case "eq":
                Object a = AVStore.ref(arg);
                if (a == null) return v == null;
                if (v instanceof List && !(a instanceof List)) return AVStore.contains((List<?>) v, a);
                return AVStore.same(v, a);
            case "ne":
                return !test(v, "eq", arg);
            case "in":
                for (Object x : (Collection<?>) arg) if (x != null && test(v, "eq", x)) return true;
                return false;
            case "has":
                return v instanceof String && ((String) v).contains((String) arg);
            case "mq":
                AVQuery<?> q = (AVQuery<?>) arg;
                for (Object x : v instanceof List ? (List<?>) v : Collections.singletonList(v))
                    if (x instanceof AVStore.Ptr) {
                        Map<String, Object> r = AVStore.row(q.className, ((AVStore.Ptr) x).id);
                        if (r != null && q.matches(r)) return true;
                    }
                return false;
            default:
                Integer c = compare(v, arg);
                if (c == null) return false;
                return op.equals("gt") ? c > 0 : op.equals("ge") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String
                || a instanceof Boolean && b instanceof Boolean) return ((Comparable) a).compareTo(b);
        return null;
    }

    /** Field value with dotted paths followed through pointers (used for ordering). */
    private static Object field(Map<String, Object> row, String key) {
        int dot = key.indexOf('.');
        if (dot < 0 || row == null) return row == null ? null : row.get(key);
        Object p = row.get(key.substring(0, dot));
        return p instanceof AVStore.Ptr ? field(AVStore.row(((AVStore.Ptr) p).cls, ((AVStore.Ptr) p).id), key.substring(dot + 1)) : null;
    }

    private List<Map<String, Object>> matched() {
        List<Map<String, Object>> res = new ArrayList<>();
        for (Map<String, Object> r : AVStore.table(className).values()) if (matches(r)) res.add(r);
        if (!order.isEmpty()) Collections.sort(res, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> x, Map<String, Object> y) {
                for (String o : order) {
                    Object a = field(x, o.substring(1)), b = field(y, o.substring(1));
                    Integer c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : AVQuery.compare(a, b);
                    if (c != null && c != 0) return o.charAt(0) == '+' ? c : -c;
                }
                return 0;
            }
        });
        return res;
    }

    private List<Map<String, Object>> page() {
        List<Map<String, Object>> all = matched();
        return new ArrayList<>(all.subList(Math.min(skip, all.size()), Math.min(all.size(), skip + Math.max(limit, 0))));
    }

    @SuppressWarnings("unchecked")
    private T build(Map<String, Object> row) {
        if (extract != null) return (T) AVStore.out(row.get(extract), extract, include);
        AVObject o = AVObject.create(className);
        o.fill(row, include, select);
        return (T) o;
    }

    List<T> results() {
        synchronized (AVStore.class) {
            List<T> out = new ArrayList<>();
            for (Map<String, Object> r : page()) out.add(build(r));
            return out;
        }
    }

    public List<T> find() throws AVException {
        return results();
    }

    /**
     * Evaluates the query on the calling thread before returning and always reports a null error,
     * while the LeanCloud SDK runs the query in the background and can report failures.
     */
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> l = results();
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(l, null);
            }
        });
    }

    public void getFirstInBackground(final GetCallback<T> callback) {
        final T first;
        synchronized (AVStore.class) {
            List<Map<String, Object>> rows = matched();
            first = rows.size() > skip ? build(rows.get(skip)) : null;
        }
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(first, null);
            }
        });
    }

    public void getInBackground(String objectId, final GetCallback<T> callback) {
        T obj = null;
        synchronized (AVStore.class) {
            Map<String, Object> r = AVStore.row(className, objectId);
            if (r != null && matches(r)) obj = build(r);
        }
        final T o = obj;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(o, o == null ? new AVException(101, "Object is not found.") : null);
            }
        });
    }

    public void countInBackground(final CountCallback callback) {
        final int n;
        synchronized (AVStore.class) {
            n = matched().size();
        }
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(n, null);
            }
        });
    }

    public void deleteAllInBackground(final DeleteCallback callback) {
        synchronized (AVStore.class) {
            for (Map<String, Object> r : page()) AVStore.table(className).remove(r.get("objectId"));
        }
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }
}
