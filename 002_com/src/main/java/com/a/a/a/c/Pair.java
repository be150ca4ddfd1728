/*
 * Immutable two-value holder whose equality and hash depend only on the two values, either of
 * which may be null.
 */
package com.a.a.a.c;

public final class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(key).append(", ").append(value).append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Each non-null part multiplies the running hash by 35 through shifts (32h + 2h + h) and
        // adds its own hash. A null part just adds 37, so two nulls give 17 + 37 + 37 = 91.
        int hash = 17;
        if (key == null) {
            hash += 37;
        } else {
            hash = (hash << 5) + (hash << 1) + hash + key.hashCode();
        }
        if (value == null) {
            hash += 37;
        } else {
            hash = (hash << 5) + (hash << 1) + hash + value.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof also rejects null. Type arguments are not compared, so pairs holding equal
        // values are equal whatever their declared types.
        if (!(obj instanceof Pair<?, ?>)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return objectsEqual(key, other.key)
                && objectsEqual(value, other.value);
    }

    /**
     * Null-safe comparison: two nulls are equal, and null never equals a non-null value.
     */
    private boolean objectsEqual(Object x, Object y) {
        if (x == y) {
            return true;
        } else if (x == null) {
            if (y == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return x.equals(y);
        }
    }

}
