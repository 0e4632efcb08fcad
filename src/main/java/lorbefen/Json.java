/*
 * Wraps one shared Gson instance that turns JSON text into nested maps, lists, strings, Longs,
 * Doubles and booleans, and turns them back into indented text. Readers call parseObject first,
 * then pull typed values out with str, num, obj and arr. Each of those answers a missing or
 * wrongly typed key with a default instead of throwing.
 */
package lorbefen;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/**
 * The JSON the launcher reads and writes: the pack list, its own state, Fabric's profile and
 * the official launcher's launcher_profiles.json, all handled as plain maps and lists.
 */
public final class Json {

    // Whole numbers stay Long, so sizes and mtimes compare equal to what the disk reports.
    // HTML escaping is off so that launcher_profiles.json stays readable to a person.
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private Json() {}

    /** The object in document order; a text that is no object is refused. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        // Text that is only a JSON null gives null here, so it fails the check below, as an array
        // or a bare string does.
        Object o = GSON.fromJson(text, Object.class);
        if (!(o instanceof Map)) throw new JsonParseException("not a JSON object");
        return (Map<String, Object>) o;
    }

    /** A string value; a number is given as its text, anything else as the default. */
    public static String str(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        // A whole number arrives as a Long, so a port of 25566 is given as "25566", while 1.5 is
        // given as "1.5"; booleans, objects and lists fall to the default.
        return v instanceof String || v instanceof Number ? String.valueOf(v) : def;
    }

    public static long num(Map<String, Object> map, String key, long def) {
        // A Double is cut toward zero, so 2.9 gives 2; a string such as "7" is not parsed and
        // gives the default.
        return map.get(key) instanceof Number n ? n.longValue() : def;
    }

    /** The nested object, or null when it is missing. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> map, String key) {
        return map.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** The list, empty when it is missing, since callers loop over it and copy it. */
    @SuppressWarnings("unchecked")
    public static List<Object> arr(Map<String, Object> map, String key) {
        // The empty list from List.of() cannot be changed, so a caller must copy it before adding
        // to it.
        return map.get(key) instanceof List<?> l ? (List<Object>) l : List.of();
    }

    /** Indented JSON text. */
    public static String write(Object value) {
        return GSON.toJson(value);
    }
}
