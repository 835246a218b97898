// Stand-in for Firebase Realtime Database (no registry serves it): a path into the in-process tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) { super(path, null, false, false, null, -1, -1); }

    /**
     * Accepts any key, while Firebase throws on characters such as '.', '#' or '$'.
     */
    public DatabaseReference child(String path) {
        String p = this.path;
        for (String s : FirebaseDatabase.segments(path)) p = p.isEmpty() ? s : p + "/" + s;
        return new DatabaseReference(p);
    }

    public void setValue(Object value) { FirebaseDatabase.set(path, value); }

    public String getKey() {
        String[] s = FirebaseDatabase.segments(path);
        return s.length == 0 ? null : s[s.length - 1];
    }

    @Override public String toString() { return "DatabaseReference { path = /" + path + " }"; }
}
