/*
 * Finds resource ids by name at runtime rather than through generated R fields.
 */
package com.weldatra.paysdk.utils;

import android.content.Context;

public class ResourceUtil {

    /** The id of the named resource of the given type in the context's package, or 0. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
