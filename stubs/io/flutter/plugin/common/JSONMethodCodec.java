// Stand-in for the Flutter embedding's JSON method codec (io.flutter.plugin.common): turns method
// calls, replies and events into UTF-8 JSON in a ByteBuffer and back, with org.json.
// Wire forms: call {"method": m, "args": a}; success [value]; error [code, message, details].
// Values: null, Boolean, Integer/Long/Double (any Number), String, List, Map (keys as strings);
// they decode to plain Java values (LinkedHashMap, ArrayList, Integer/Long/Double). JSON has one
// number type, so a whole Double such as 2.0 comes back as Integer 2.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONMethodCodec {
    private JSONMethodCodec() {
    }

    /**
     * Static here, whereas Flutter's codec is used through JSONMethodCodec.INSTANCE and its
     * instance methods.
     */
    public static ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            JSONObject o = new JSONObject();
            o.put("method", call.method);
            o.put("args", toJson(call.arguments));
            return bytes(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            JSONObject o = new JSONObject(text(message));
            if (!(o.opt("method") instanceof String)) throw new IllegalArgumentException("no method in call");
            return new MethodCall(o.getString("method"), fromJson(o.opt("args")));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static ByteBuffer encodeSuccessEnvelope(Object result) {
        return bytes(new JSONArray().put(toJson(result)).toString());
    }

    public static ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return bytes(new JSONArray().put(toJson(code)).put(toJson(message)).put(toJson(details)).toString());
    }

    /** Hands a success envelope to result.success and an error envelope to result.error. */
    public static void decodeEnvelope(ByteBuffer envelope, MethodChannel.Result result) {
        // Flutter's JSONMethodCodec returns the success value and throws FlutterException on an
        // error envelope; here both go to result instead.
        JSONArray a;
        try {
            a = new JSONArray(text(envelope));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (a.length() == 1) {
            result.success(fromJson(a.opt(0)));
        } else if (a.length() == 3) {
            result.error((String) fromJson(a.opt(0)), (String) fromJson(a.opt(1)), fromJson(a.opt(2)));
        } else {
            throw new IllegalArgumentException("not an envelope: " + a);
        }
    }

    private static Object toJson(Object v) {
        if (v == null) return JSONObject.NULL;
        if (v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new IllegalArgumentException("not a JSON number: " + v);
            return v;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object item : (Collection<?>) v) a.put(toJson(item));
            return a;
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            try {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return o;
        }
        throw new IllegalArgumentException("unsupported value: " + v.getClass().getName());
    }

    private static Object fromJson(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.opt(i)));
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.opt(k)));
            }
            return map;
        }
        return v;
    }

    private static ByteBuffer bytes(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads position..limit without moving the buffer. */
    private static String text(ByteBuffer b) {
        if (b == null) throw new IllegalArgumentException("empty message");
        ByteBuffer d = b.duplicate();
        byte[] out = new byte[d.remaining()];
        d.get(out);
        return new String(out, StandardCharsets.UTF_8);
    }
}
