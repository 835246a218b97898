// Stand-in for Firebase Realtime Database (no registry serves it): an immutable copy of part of the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // private copy: Map (in child order), leaf, or null

    DataSnapshot(String key, Object value) { this.key = key; this.value = value; }

    public boolean exists() { return value != null; }

    public Object getValue() { return FirebaseDatabase.copy(value); }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return out;
    }

    public DataSnapshot child(String path) {
        String[] s = FirebaseDatabase.segments(path);
        return new DataSnapshot(s.length == 0 ? key : s[s.length - 1], FirebaseDatabase.walk(value, path));
    }

    public boolean hasChild(String path) { return child(path).exists(); }

    public String getKey() { return key; }

    @Override public String toString() { return "DataSnapshot { key = " + key + ", value = " + value + " }"; }
}
