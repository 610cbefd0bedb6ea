// Stand-in for the outside base utilities (package com.uc.base.common.util), which no public repository
// serves: the one collection check the app calls.
package com.uc.base.common.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
