/*
 * Forwards each Map call to an inner map and raises a modified flag when put, remove or clear
 * actually changes its content; reads pass straight through. wrap edits the caller's map in place,
 * while copyAndWrap works on a private HashMap copy, so the original stays untouched.
 */
package org.belremex.notepad_shared.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A view of a string map that tells whether a value was changed through it.
 */
public class SmartMap implements Map<String, String> {
    private final Map<String, String> map;
    /**
     * Only ever set to true, never reset, so it tells whether any change happened since the
     * wrapper was made.
     */
    private boolean modified;

    private SmartMap(Map<String, String> map) {
        this.map = map;
    }

    public static SmartMap wrap(Map<String, String> map) {
        return new SmartMap(map);
    }

    public static SmartMap copyAndWrap(Map<String, String> map) {
        return new SmartMap(new HashMap<String, String>(map));
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public String put(String key, String value) {
        boolean had = map.containsKey(key);
        String old = map.put(key, value);
        // A change is a new key, or an existing key whose value differs, nulls included. For
        // example, putting "a"->"x" over "a"->"x" leaves the flag false, while putting "a"->null
        // where "a" is absent sets it.
        if (!had || (old == null ? value != null : !old.equals(value))) {
            modified = true;
        }
        return old;
    }

    @Override
    public String remove(Object key) {
        // Checked before removing, because afterwards the key is gone; removing an absent key
        // leaves the flag alone.
        if (map.containsKey(key)) {
            modified = true;
        }
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        for (Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        if (!map.isEmpty()) {
            modified = true;
        }
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return map.get(key);
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<String> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return map.entrySet();
    }
}
