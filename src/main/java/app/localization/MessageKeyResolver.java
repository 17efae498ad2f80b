/*
 * Builds localized-message lookup keys by joining parts with a double underscore, and resolves
 * them through the abstract getString that subclasses supply. A miss is recognized by getString
 * returning the very key it was given. So the error, fallback and presence checks compare the
 * result with the key they asked for, then retry with a shorter or generic key.
 */
package app.localization;

import com.gallavio.util.StringUtil;

import java.util.Arrays;

public abstract class MessageKeyResolver implements MessageResolver {

    /**
     * Appends each extra part after a double underscore, so joinKeys("a", "b", "c") gives
     * "a__b__c"; with no extra parts it is just the key.
     */
    private String joinKeys(String key, String... keysToAppend) {
        final StringBuilder answer = new StringBuilder(key);
        for (String append : keysToAppend) {
            answer.append("__").append(append);
        }
        return answer.toString();
    }

    @Override
    public String getPrefixedString(String globalKey, String key) {
        return getString(globalKey + "__" + key);
    }

    @Override
    public String getErrorMessage(final String code, final String details) {
        // Dashes in the code become underscores, so code "HTTP-401" with details "x" asks for
        // user_message_for_error__HTTP_401__x; on a miss the generic message for the same details
        // is used instead.
        final String providedKey =
                "user_message_for_error__" + code.replace("-", "_") + suffixFor(details);
        final String answer = getString(providedKey);
        if (answer.equals(providedKey))
            return getGenericErrorMessage(details);
        return answer;
    }

    @Override
    public boolean hasMessage(final String key) {
        return !getString(key).equals(key);
    }

    @Override
    public String getGenericErrorMessage(final String details) {
        String providedKey = "user_message_for_error__generic" + suffixFor(details);

        String answer = getString(providedKey);
        // Falls back to the plain generic key when no details-specific variant exists; that second
        // result is returned even if it also misses.
        if (answer.equals(providedKey)) {
            providedKey = "user_message_for_error__generic";
            answer = getString(providedKey);
        }

        return answer;
    }

    @Override
    public String getSimpleErrorMessage(final String key) {
        return getErrorMessage(key, null);
    }

    @Override
    public String getStringWithFallback(final String key, final String... otherKeys) {
        String fullKey = joinKeys(key, otherKeys);
        String result = getString(fullKey);
        // Drops the last extra part and retries until a hit or none remain: for "a" with "b", "c"
        // it tries a__b__c, then a__b, then a, whose result is returned as is.
        if (result.equals(fullKey)) {
            if (otherKeys.length > 0) {
                return getStringWithFallback(key, Arrays.copyOfRange(otherKeys, 0, otherKeys.length - 1));
            }
        }
        return result;
    }

    protected String suffixFor(final String details) {
        if (StringUtil.isNotBlank(details))
            return "__" + details;

        return "";
    }

    /**
     * Picks a plural bucket 0, 1, 2 or n, where n covers any other count including negatives; with
     * qty 5 and suffix "short" it looks up key__short_n and, on a miss, key__short.
     */
    protected String resolveQuantityKey(String key, String alternativeSuffix, int qty, boolean supportsPlural) {
        String plural = null;
        if (supportsPlural) {
            if (qty == 0)
                plural = "0";
            else if (qty == 1)
                plural = "1";
            else if (qty == 2)
                plural = "2";
            else
                plural = "n";
        }

        final StringBuilder providedKey = new StringBuilder(key);
        String answer;
        if (StringUtil.isNotBlank(alternativeSuffix) && plural != null) {
            answer = getString(providedKey.append("__").append(alternativeSuffix).append("_").append(plural).toString());
            if (answer.equals(providedKey.toString())) {
                final StringBuilder limitedKey = new StringBuilder(key);
                limitedKey.append("__").append(alternativeSuffix);
                answer = getString(limitedKey.toString());

            }
        } else if (plural != null) {
            answer = getString(providedKey.append("__").append(plural).toString());
        } else if (StringUtil.isNotBlank(alternativeSuffix)) {
            answer = getString(providedKey.append("__").append(alternativeSuffix).toString());
        } else
            answer = key;

        return answer == null ? getString(key) : answer;
    }
}
