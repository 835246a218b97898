// Stand-in for Firebase Realtime Database (no registry serves it): an immutable query over the in-process tree.
package com.google.firebase.database;

public class Query {
    final String path;
    final String orderChild;   // orderByChild key, or null
    final boolean orderKey;    // orderByKey()
    final boolean hasEqual;
    final String equalValue;
    final int first, last;     // -1 when unset

    Query(String path, String orderChild, boolean orderKey, boolean hasEqual, String equalValue, int first, int last) {
        this.path = path; this.orderChild = orderChild; this.orderKey = orderKey;
        this.hasEqual = hasEqual; this.equalValue = equalValue; this.first = first; this.last = last;
    }

    boolean isFiltered() { return orderChild != null || orderKey || hasEqual || first >= 0 || last >= 0; }

    /**
     * A second order call replaces the first, whereas Firebase throws when orderBy methods are
     * combined.
     */
    public Query orderByChild(String key) { return new Query(path, key, false, hasEqual, equalValue, first, last); }

    public Query orderByKey() { return new Query(path, null, true, hasEqual, equalValue, first, last); }

    public Query equalTo(String value) { return new Query(path, orderChild, orderKey, true, value, first, last); }

    /**
     * A new limit silently replaces an earlier one, whereas Firebase throws when a limit is
     * already set.
     */
    public Query limitToFirst(int n) { return new Query(path, orderChild, orderKey, hasEqual, equalValue, n, -1); }

    public Query limitToLast(int n) { return new Query(path, orderChild, orderKey, hasEqual, equalValue, -1, n); }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        FirebaseDatabase.listen(this, l);
        return l;
    }

    public void addListenerForSingleValueEvent(ValueEventListener l) { FirebaseDatabase.post(this, l); }

    public void removeEventListener(ValueEventListener l) { FirebaseDatabase.unlisten(this, l); }

    public void keepSynced(boolean keep) { /* local tree: always in sync */ }
}
