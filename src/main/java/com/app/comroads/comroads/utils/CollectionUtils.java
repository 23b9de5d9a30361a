/*
 * Null-tolerant emptiness check: null and empty collections both give false.
 */
package com.app.comroads.comroads.utils;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection collection) {
        return collection != null && collection.size() > 0;
    }
}
