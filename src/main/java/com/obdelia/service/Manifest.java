/*
 * Holds the app's custom permission names as string constants in a nested permission class, each
 * prefixed with the app package name.
 */
package com.obdelia.service;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.obdelia.service.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.obdelia.service.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.obdelia.service.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.obdelia.service.permission.PUSH_WRITE_PROVIDER";
    }
}
