/*
 * JSON text to and from plain trees: Map (key order kept), List, String, Number, Boolean and null.
 * Parsing hands on to org.json, which the platform ships; malformed text throws a RuntimeException.
 */
package app.soltenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private Json() {}

    /**
     * Fails with IllegalArgumentException on malformed text or on anything after the first value,
     * such as "{}x"; a JSONException is wrapped the same way.
     */
    public static Object parse(String text) {
        try {
            JSONTokener t = new JSONTokener(text);
            Object v = t.nextValue();
            if (t.more()) throw new IllegalArgumentException("trailing text");
            return tree(v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Only for a top-level object: "[1]" parses but throws here.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String text) {
        Object v = parse(text);
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) v;
    }

    /**
     * Recursively turns org.json containers into LinkedHashMap and ArrayList. JSONObject.NULL
     * becomes Java null, so a key can be present with a null value; scalars pass through as
     * org.json produced them.
     */
    private static Object tree(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            // Entries go in the order keys() yields them.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); m.put(k, tree(o.get(k))); }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++) l.add(tree(a.get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /**
     * Writes a tree back as compact JSON with no spaces. Any Map becomes an object with its keys
     * taken through String.valueOf, and any Iterable becomes an array. Any other value that is not
     * a number or boolean is written as its quoted toString().
     */
    public static String str(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Iterable) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) { if (!first) sb.append(','); first = false; write(sb, o); }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean || v == null) {
            // Written raw: 3 stays 3, true stays true, and null appends the text null.
            sb.append(v);
        } else {
            // quote adds the surrounding double quotes and escapes quotes, backslashes and control
            // characters.
            sb.append(JSONObject.quote(v.toString()));
        }
    }

    /**
     * A null map, a missing key or a non-list value all give an empty immutable list, so callers
     * must not add to the result.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }

    /**
     * Non-string values come back through String.valueOf, so 3 gives "3"; an absent key or JSON
     * null gives def.
     */
    public static String getString(Map<String, Object> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v == null ? def : String.valueOf(v);
    }

    /**
     * Unlike getList, a missing or non-object value gives null, not an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObj(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }
}
