// Stand-in for Firebase Realtime Database (no registry serves it): an in-process tree of data.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    private static Object root; // Map<String,Object> node, leaf, or null; guarded by LOCK
    private static final List<Object[]> LISTENERS = new ArrayList<>(); // {Query, ValueEventListener}

    /** Firebase key order: 32-bit int keys first numerically, then the rest lexicographically. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null && !x.equals(y)) return x.compareTo(y);
            if (x != null && y == null) return -1;
            if (x == null && y != null) return 1;
            return a.compareTo(b);
        }
    };

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    private static Integer asInt(String s) {
        try { return Integer.valueOf(Integer.parseInt(s)); } catch (NumberFormatException e) { return null; }
    }

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static boolean within(String outer, String inner) {
        return outer.isEmpty() || inner.equals(outer) || inner.startsWith(outer + "/");
    }

    /** Value at a relative path below node, or null. */
    static Object walk(Object node, String path) {
        for (String s : segments(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Normalizes a value into tree form: Map nodes (never empty), Long, Double, String, Boolean, or null. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return Long.valueOf(((Number) v).longValue());
        if (v instanceof Float) return Double.valueOf(((Float) v).doubleValue());
        if (v instanceof Map) {
            Map<String, Object> m = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        // Any other type, including lists and plain Java objects, is stored as its toString text,
        // whereas Firebase maps lists to index-keyed children and objects to their bean
        // properties.
        return String.valueOf(v);
    }

    /** Deep copy of a tree value, keeping iteration order. */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Object write(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        if (!(node instanceof Map) && value == null) return node;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        Object c = write(m.get(segs[i]), segs, i + 1, value);
        if (c == null) m.remove(segs[i]); else m.put(segs[i], c);
        return m.isEmpty() ? null : m;
    }

    static void set(String path, Object value) {
        Object v = normalize(value);
        List<Object[]> hit = new ArrayList<>();
        synchronized (LOCK) {
            root = write(root, segments(path), 0, v);
            for (Object[] l : LISTENERS) {
                String p = ((Query) l[0]).path;
                // Every write on an overlapping path notifies, even when the value the query sees
                // is unchanged, whereas Firebase raises value events only when that data changes.
                if (within(p, path) || within(path, p)) hit.add(l);
            }
        }
        for (Object[] l : hit) post(l);
    }

    static void listen(Query q, ValueEventListener l) {
        Object[] entry = {q, l};
        synchronized (LOCK) { LISTENERS.add(entry); }
        post(entry);
    }

    /** Removes a listener added at the query's path; it is called no more, even for changes already posted. */
    static void unlisten(Query q, ValueEventListener l) {
        synchronized (LOCK) {
            for (Iterator<Object[]> it = LISTENERS.iterator(); it.hasNext(); ) {
                Object[] e = it.next();
                if (e[1] == l && ((Query) e[0]).path.equals(q.path)) it.remove();
            }
        }
    }

    private static void post(final Object[] entry) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (LOCK) { if (!LISTENERS.contains(entry)) return; }
                ((ValueEventListener) entry[1]).onDataChange(snapshot((Query) entry[0]));
            }
        });
    }

    static void post(final Query q, final ValueEventListener l) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { l.onDataChange(snapshot(q)); }
        });
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    static DataSnapshot snapshot(final Query q) {
        String[] segs = segments(q.path);
        String key = segs.length == 0 ? null : segs[segs.length - 1];
        synchronized (LOCK) {
            Object node = walk(root, q.path);
            if (!q.isFiltered()) return new DataSnapshot(key, copy(node));
            List<Map.Entry<String, Object>> kids = new ArrayList<>();
            if (node instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) node;
                kids.addAll(m.entrySet()); // already in key order
            }
            if (q.orderChild != null) {
                Collections.sort(kids, new Comparator<Map.Entry<String, Object>>() { // stable: ties keep key order
                    public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                        return compareValues(walk(a.getValue(), q.orderChild), walk(b.getValue(), q.orderChild));
                    }
                });
            }
            if (q.hasEqual) {
                List<Map.Entry<String, Object>> kept = new ArrayList<>();
                for (Map.Entry<String, Object> e : kids) {
                    Object ov = q.orderChild != null ? walk(e.getValue(), q.orderChild) : e.getKey();
                    if (ov instanceof String && ov.equals(q.equalValue)) kept.add(e);
                }
                kids = kept;
            }
            if (q.first >= 0 && kids.size() > q.first) kids = kids.subList(0, q.first);
            if (q.last >= 0 && kids.size() > q.last) kids = kids.subList(kids.size() - q.last, kids.size());
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : kids) out.put(e.getKey(), copy(e.getValue()));
            return new DataSnapshot(key, out.isEmpty() ? null : out);
        }
    }
}
