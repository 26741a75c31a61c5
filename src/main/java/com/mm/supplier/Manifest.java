/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.mm.supplier;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.mm.supplier.permission.JPUSH_MESSAGE";
    }
}
