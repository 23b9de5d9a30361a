package com.app.comroads.comroads.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-safe comparisons and small value helpers shared by models, adapters and analytics.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null, or both are non-null and equal.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(4.995, 2) gives 5.0.
     * NaN and infinite values are returned as they are.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True for text that holds at least one non-whitespace character.
     */
    public static boolean isValidText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
