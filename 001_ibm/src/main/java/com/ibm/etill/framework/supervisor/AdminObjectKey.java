package com.ibm.etill.framework.supervisor;

/**
 * Hashtable key of the admin object collections: one to three strings (cassette, merchant,
 * account; component and key type; ...). Two keys are equal when all their parts are equal.
 */
public final class AdminObjectKey {

    private final String key1;
    private final String key2;
    private final String key3;

    public AdminObjectKey(String key1) {
        // Missing parts are null, so new AdminObjectKey("a") equals new AdminObjectKey("a", null,
        // null).
        this(key1, null, null);
    }

    public AdminObjectKey(String key1, String key2) {
        this(key1, key2, null);
    }

    public AdminObjectKey(String key1, String key2, String key3) {
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AdminObjectKey)) {
            return false;
        }
        AdminObjectKey k = (AdminObjectKey) o;
        // Position matters, so ("a", "b") and ("b", "a") are different keys.
        return same(key1, k.key1) && same(key2, k.key2) && same(key3, k.key3);
    }

    private static boolean same(String a, String b) {
        // Null-safe: two null parts count as equal.
        return (a == null) ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Null parts hash as 0, which keeps hashCode consistent with equals. The fields are final,
        // so the hash cannot change while the key is in a Hashtable.
        int h = 17;
        h = 31 * h + (key1 == null ? 0 : key1.hashCode());
        h = 31 * h + (key2 == null ? 0 : key2.hashCode());
        h = 31 * h + (key3 == null ? 0 : key3.hashCode());
        return h;
    }

    public String toString() {
        return "AdminObjectKey(" + key1 + "," + key2 + "," + key3 + ")";
    }
}
