/*
 * Answers whether search text matches a candidate string, first asking an optional Match class
 * found by reflection and then falling back to a case-insensitive substring test. The reflective
 * method is looked up at most once and cached in static fields. Any lookup or call failure sets
 * jecDisabled, after which only the substring test runs. Callers should pass the query through
 * normalizeQuery first, because matches lowercases only the candidate.
 */
package com.talrilia.moonspire.client.search;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class MoonSpireSearchMatcher {
    private static final String JEC_MATCH_CLASS = "me.towdium.jecharacters.utils.Match";
    private static Method jecContains;
    private static boolean jecLookupAttempted;
    private static boolean jecDisabled;

    private MoonSpireSearchMatcher() {
    }

    public static String normalizeQuery(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank query matches everything, even a null candidate, while a blank candidate never
     * matches a non-blank query.
     */
    public static boolean matches(String candidate, String normalizedQuery) {
        String query = normalizedQuery == null ? "" : normalizedQuery;
        if (query.isBlank()) {
            return true;
        }
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        if (matchesWithJec(candidate, query)) {
            return true;
        }
        // For example, candidate "Iron Sword" matches query "sword" here, but an unnormalized
        // "Sword" would not.
        return candidate.toLowerCase(Locale.ROOT).contains(query);
    }

    public static boolean matchesAny(String normalizedQuery, String... candidates) {
        String query = normalizedQuery == null ? "" : normalizedQuery;
        if (query.isBlank()) {
            return true;
        }
        if (candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (matches(candidate, query)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesWithJec(String candidate, String query) {
        Method method = jecContainsMethod();
        if (method == null) {
            return false;
        }
        try {
            // Only a Boolean TRUE result counts; a null or other return value is treated as no
            // match without disabling the lookup.
            return Boolean.TRUE.equals(method.invoke(null, candidate, query, true));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {
            jecDisabled = true;
            return false;
        }
    }

    private static Method jecContainsMethod() {
        if (jecDisabled) {
            return null;
        }
        if (jecLookupAttempted) {
            return jecContains;
        }

        jecLookupAttempted = true;
        try {
            Class<?> matchClass = Class.forName(JEC_MATCH_CLASS);
            jecContains = matchClass.getMethod("contains", CharSequence.class, CharSequence.class, boolean.class);
            return jecContains;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            jecDisabled = true;
            return null;
        }
    }
}
