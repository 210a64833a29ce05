/*
 * Serves UI strings from a JSON blob stored under one preferences key. The blob is parsed once
 * into a pair of language and key-to-text map, which is cached in a volatile field. get looks up a
 * key, falls back to the caller's default and then fills {name} placeholders; lang returns the
 * cached language. set writes new JSON and replaces the cache, so later reads in this process see
 * the new values.
 */
package net.jalnerio.jalnerio_app;

import android.content.Context;

import app.collections.EmptyMap;
import app.strings.StringEdits;
import app.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Нативные строки: язык и тексты хранятся в SharedPreferences и кэшируются в памяти.
 * Ключи, которых нет, берутся из дефолта вызывающего. Язык по умолчанию — ru.
 */
public final class NativeTexts {
    private static final String PREFS = "bn_texts";
    private static volatile Pair cache;

    public static final NativeTexts INSTANCE = new NativeTexts();

    private NativeTexts() {
        // private constructor to enforce singleton pattern
    }

    private final Pair load(final Context ctx) {
        // After the first load the preferences are not read again, so only set changes what later
        // calls see.
        Pair c = cache;
        if (c != null) return c;

        String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("v1", null);
        Pair parsed = parse(raw);
        cache = parsed;
        return parsed;
    }

    public final String get(final Context ctx, final String key, final String def, final Pair... vars) {
        ctx.getClass();
        key.getClass();
        def.getClass();
        vars.getClass();

        String t;
        try {
            // A load failure or a value that is not a string leaves t null, which falls back to
            // def.
            t = (String) ((Map) load(ctx).second).get(key);
        } catch (Exception e) {
            t = null;
        }


        if (t == null)
            t = def;

        // Placeholders are replaced in argument order, so a value that itself contains a later
        // {name} is replaced again. For example, ("n","3") turns "{n} items" into "3 items".
        for (Pair v : vars) {
            String placeholder = (String) v.first;
            String value = (String) v.second;
            t = StringEdits.replace(t, "{" + placeholder + "}", value);
        }

        return t;
    }

    public final String lang(final Context ctx) {
        ctx.getClass();
        try {
            return (String) load(ctx).first;
        } catch (Exception e) {
            return "ru";
        }
    }

    public final Pair parse(final String raw) {
        EmptyMap empty = EmptyMap.INSTANCE;

        // Missing or empty input, and JSON that fails to parse, give language ru with an empty
        // map.
        if (raw == null || raw.length() == 0) {
            return new Pair("ru", empty);
        }
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject tObj = root.optJSONObject("texts");
            Map<String, String> texts = new HashMap<>();
            if (tObj != null) {
                Iterator<String> keys = tObj.keys();
                keys.getClass();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String v = tObj.optString(k);
                    v.getClass();
                    // Entries with empty text are skipped, so those keys fall back to the caller's
                    // default.
                    if (v.length() > 0)
                        texts.put(k, v);
                }
            }

            // optString gives an empty string when lang is absent, and that becomes ru.
            String lang = root.optString("lang");
            if (lang.length() == 0)
                lang = "ru";

            return new Pair(lang, texts);
        } catch (Exception e) {
            return new Pair("ru", empty);
        }

    }

    public final void set(final Context ctx, final String lang, final Map<String, String> texts) {
        try {
            ctx.getClass();
            lang.getClass();
            texts.getClass();

            String raw = new JSONObject()
                    .put("lang", lang)
                    .put("texts", new JSONObject(texts))
                    .toString();

            // apply writes asynchronously. The cache is replaced at once so this process sees the
            // new texts immediately, read as a later load reads them (empty texts and lang dropped).
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("v1", raw).apply();
            cache = parse(raw);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
