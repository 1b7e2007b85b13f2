/*
 * Returns the elements of the first list that are missing from the second, as a HashSet: [a, b, b,
 * c] minus [b] gives {a, c}.
 */
package com.dradator.datasharing.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    public static Set<?> difference(List<?> set1, List<?> set2) {
        Set<?> difference = new HashSet<>(set1);
        difference.removeAll(set2);
        return difference;
    }
}
