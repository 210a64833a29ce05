package net.jalnerio.jalnerio_app;

import app.collections.ArrayConversions;
import app.collections.CollectionSizes;
import app.strings.StringChecks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Двухбуквенный код региона из кандидатов.
 */
public final class Region {
    public static final Region INSTANCE = new Region();

    private Region() {
    }

    /**
     * Первый кандидат, который после trim и перевода в верхний регистр состоит ровно из двух
     * латинских букв A–Z; иначе пустая строка.
     */
    public final String of(final String networkCountry, final String simCountry) {
        // The network country is tried before the SIM country. Null candidates count as empty.
        List<String> candidates = ArrayConversions.toList(new String[]{networkCountry, simCountry});

        List<String> normalized = new ArrayList<>(CollectionSizes.sizeHint(candidates));
        Iterator<String> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (item == null) item = "";

            String trimmed = StringChecks.trim(item);

            // Locale.ROOT keeps case mapping independent of the device language.
            String uppercase = trimmed.toUpperCase(Locale.ROOT);
            uppercase.getClass();
            normalized.add(uppercase);
        }

        for (String code : normalized) {
            if (code.length() != 2) {
                continue;
            }
            boolean letters = true;
            for (int i = 0; i < code.length(); i++) {
                char ch = code.charAt(i);
                // This rejects anything outside A–Z. ("r1", " us ") gives US.
                if (ch < 'A' || ch > 'Z') {
                    letters = false;
                    break;
                }
            }
            if (letters) {
                return code;
            }
        }
        return "";
    }
}
