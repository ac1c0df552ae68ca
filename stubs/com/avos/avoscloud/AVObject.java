// Replacement for the LeanCloud SDK AVObject: a row of the in-process backend (AVStore) with
// local data, pending operations (set/delete/increment/add-unique) and Parcelable/JSON forms.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AVObject implements Parcelable {
    static final int SET = 0, DEL = 1, INC = 2, ADD = 3;
    static final Set<String> SYS = new HashSet<>(Arrays.asList("objectId", "createdAt", "updatedAt"));
    private static final Map<String, Class<? extends AVObject>> classes = new HashMap<>();

    String className;
    String objectId;
    Date createdAt, updatedAt;
    boolean fetchWhenSave;
    final Map<String, Object> data = new LinkedHashMap<>();
    final Map<String, Object[]> ops = new LinkedHashMap<>(); // key -> {kind, value}

    public AVObject() {
        AVClassName a = getClass().getAnnotation(AVClassName.class);
        className = a != null ? a.value() : this instanceof AVUser ? "_User"
                : this instanceof AVInstallation ? "_Installation" : getClass().getSimpleName();
    }

    public AVObject(String className) {
        this.className = className;
    }

    public static <T extends AVObject> void registerSubclass(Class<T> c) {
        classes.put(c.getAnnotation(AVClassName.class).value(), c);
    }

    static AVObject create(String cls) {
        Class<? extends AVObject> c = classes.get(cls);
        if (c == null) c = "_User".equals(cls) ? AVUser.class : "_Installation".equals(cls) ? AVInstallation.class : null;
        AVObject o;
        try {
            o = c != null ? c.newInstance() : new AVObject(cls);
        } catch (Exception e) {
            o = new AVObject(cls);
        }
        o.className = cls;
        return o;
    }

    static AVObject ref(String cls, String id) {
        AVObject o = create(cls);
        o.objectId = id;
        return o;
    }

    void fill(Map<String, Object> row, Set<String> include, Set<String> select) {
        objectId = (String) row.get("objectId");
        createdAt = (Date) AVStore.out(row.get("createdAt"), false, null);
        updatedAt = (Date) AVStore.out(row.get("updatedAt"), false, null);
        data.clear();
        ops.clear();
        for (Map.Entry<String, Object> e : row.entrySet())
            if (!SYS.contains(e.getKey()) && (select == null || select.contains(e.getKey())))
                data.put(e.getKey(), AVStore.out(e.getValue(), e.getKey(), include));
    }

    // ---------------------------------------------------------------- fields

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    public double getDouble(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(data.get(key));
    }

    public Date getDate(String key) {
        Object v = data.get(key);
        return v instanceof Date ? (Date) v : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        Object v = data.get(key);
        return v instanceof AVGeoPoint ? (AVGeoPoint) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (T) v : null;
    }

    // ---------------------------------------------------------------- changes

    public void put(String key, Object value) {
        data.put(key, value);
        ops.put(key, new Object[]{SET, value});
    }

    public void remove(String key) {
        data.remove(key);
        ops.put(key, new Object[]{DEL, null});
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        Object old = data.get(key);
        Number now = AVStore.add(old instanceof Number ? (Number) old : 0, amount);
        data.put(key, now);
        Object[] op = ops.get(key);
        if (op == null || (int) op[0] == ADD) ops.put(key, new Object[]{INC, amount});
        else if ((int) op[0] == INC) op[1] = AVStore.add((Number) op[1], amount);
        else ops.put(key, new Object[]{SET, now});
    }

    public void addUnique(String key, Object value) {
        addAllUnique(key, Arrays.asList(value));
    }

    @SuppressWarnings("unchecked")
    public void addAllUnique(String key, Collection<?> values) {
        List<Object> items = new ArrayList<>();
        for (Object x : values) if (!AVStore.contains(items, x)) items.add(x);
        List<Object> cur = data.get(key) instanceof List ? new ArrayList<>((List<Object>) data.get(key)) : new ArrayList<>();
        for (Object x : items) if (!AVStore.contains(cur, x)) cur.add(x);
        data.put(key, cur);
        Object[] op = ops.get(key);
        if (op == null || (int) op[0] == INC) ops.put(key, new Object[]{ADD, items});
        else if ((int) op[0] == ADD) {
            for (Object x : items) if (!AVStore.contains((List<Object>) op[1], x)) ((List<Object>) op[1]).add(x);
        } else ops.put(key, new Object[]{SET, cur});
    }

    // ---------------------------------------------------------------- server calls

    void saveNow() throws AVException {
        try {
            AVStore.save(this);
        } catch (IllegalStateException e) {
            throw new AVException(1, e.getMessage());
        }
        AVUser.changed(this);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Saves on the calling thread, so the row is written before this returns, while the LeanCloud
     * SDK saves in the background and calls back afterwards; only the callback is posted to the
     * main thread.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVException err = null;
        try {
            saveNow();
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    /**
     * Removes the row at once on the calling thread and always passes a null error to the
     * callback, unlike the SDK's background delete, which can report a failure.
     */
    public void deleteInBackground(final DeleteCallback callback) {
        AVStore.delete(this);
        if (callback != null) AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }

    void refreshNow(String keys) throws AVException {
        synchronized (AVStore.class) {
            Map<String, Object> row = AVStore.row(className, objectId);
            if (row == null) throw new AVException(101, "Object is not found.");
            if (keys == null) {
                fill(row, null, null);
            } else {
                Set<String> inc = new HashSet<>(Arrays.asList(keys.split(",")));
                for (String k : inc) {
                    String top = k.split("\\.")[0];
                    if (row.containsKey(top)) data.put(top, AVStore.out(row.get(top), top, inc));
                    else data.remove(top);
                    ops.remove(top);
                }
                updatedAt = (Date) AVStore.out(row.get("updatedAt"), false, null);
            }
        }
        AVUser.changed(this);
    }

    /**
     * Reads the row on the calling thread under the AVStore lock, unlike the SDK's background
     * fetch; only the callback runs later on the main thread.
     */
    private void refresh(String keys, final Object callback) {
        AVException err = null;
        try {
            refreshNow(keys);
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        if (callback != null) AVOSCloud.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                AVObject o = e == null ? AVObject.this : null;
                if (callback instanceof GetCallback) ((GetCallback<AVObject>) callback).done(o, e);
                else ((RefreshCallback<AVObject>) callback).done(o, e);
            }
        });
    }

    public void fetchInBackground(String keys, GetCallback<AVObject> callback) {
        refresh(keys, callback);
    }

    public void refreshInBackground(RefreshCallback<AVObject> callback) {
        refresh(null, callback);
    }

    public void refreshInBackground(String keys, RefreshCallback<AVObject> callback) {
        refresh(keys, callback);
    }

    // ---------------------------------------------------------------- JSON / Parcel forms

    public JSONObject toJSONObject() {
        JSONObject j = (JSONObject) encode(this, new IdentityHashMap<Object, Boolean>());
        try {
            if (!j.has("objectId")) j.put("objectId", ""); // an unsaved object (e.g. a phone-book entry) has an empty id
        } catch (JSONException ignored) {
        }
        return j;
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static Date parseDate(String s) {
        try {
            return s == null ? null : iso().parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    static Object encode(Object v, IdentityHashMap<Object, Boolean> seen) {
        try {
            if (v == null) return JSONObject.NULL;
            if (v instanceof AVObject) {
                AVObject o = (AVObject) v;
                JSONObject j = new JSONObject().put("__type", "Pointer").put("className", o.className);
                if (o.objectId != null) j.put("objectId", o.objectId);
                if (o.createdAt != null) j.put("createdAt", iso().format(o.createdAt));
                if (o.updatedAt != null) j.put("updatedAt", iso().format(o.updatedAt));
                if (seen.put(o, true) == null) {
                    for (Map.Entry<String, Object> e : o.data.entrySet()) j.put(e.getKey(), encode(e.getValue(), seen));
                    seen.remove(o);
                }
                return j;
            }
            if (v instanceof AVFile) {
                AVFile f = (AVFile) v;
                return new JSONObject().put("__type", "File").put("name", f.getName()).put("url", f.getUrl())
                        .put("metaData", encode(f.getMetaData(), seen));
            }
            if (v instanceof AVGeoPoint)
                return new JSONObject().put("__type", "GeoPoint").put("latitude", ((AVGeoPoint) v).getLatitude())
                        .put("longitude", ((AVGeoPoint) v).getLongitude());
            if (v instanceof Date) return new JSONObject().put("__type", "Date").put("iso", iso().format((Date) v));
            if (v instanceof Collection) {
                JSONArray a = new JSONArray();
                for (Object x : (Collection<?>) v) a.put(encode(x, seen));
                return a;
            }
            if (v instanceof Map) {
                JSONObject j = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.put(String.valueOf(e.getKey()), encode(e.getValue(), seen));
                return j;
            }
            if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
            return v.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object decode(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(decode(((JSONArray) v).get(i)));
            return l;
        }
        if (!(v instanceof JSONObject)) return v;
        JSONObject j = (JSONObject) v;
        String type = j.optString("__type");
        if (type.equals("Date")) return parseDate(j.getString("iso"));
        if (type.equals("GeoPoint")) return new AVGeoPoint(j.getDouble("latitude"), j.getDouble("longitude"));
        if (type.equals("File")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) decode(j.optJSONObject("metaData"));
            return new AVFile(j.optString("name", null), j.optString("url", null),
                    m == null ? new HashMap<String, Object>() : new HashMap<>(m));
        }
        if (type.equals("Pointer")) return decodeInto(create(j.getString("className")), j);
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, decode(j.get(k)));
        }
        return m;
    }

    static AVObject decodeInto(AVObject o, JSONObject j) throws JSONException {
        o.objectId = j.optString("objectId", null);
        o.createdAt = parseDate(j.optString("createdAt", null));
        o.updatedAt = parseDate(j.optString("updatedAt", null));
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!SYS.contains(k) && !k.equals("__type") && !k.equals("className")) o.data.put(k, decode(j.get(k)));
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(className);
        dest.writeString(toJSONObject().toString());
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            String javaName = in.readString(), cls = in.readString();
            AVObject o;
            try {
                o = (AVObject) Class.forName(javaName).newInstance();
                o.className = cls;
            } catch (Exception e) {
                o = create(cls);
            }
            try {
                return decodeInto(o, new JSONObject(in.readString()));
            } catch (JSONException e) {
                return o;
            }
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof AVObject && objectId != null && objectId.equals(((AVObject) o).objectId)
                && className.equals(((AVObject) o).className);
    }

    @Override
    public int hashCode() {
        return objectId == null ? System.identityHashCode(this) : objectId.hashCode();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
