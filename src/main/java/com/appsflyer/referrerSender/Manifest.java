/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.appsflyer.referrerSender;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.appsflyer.referrerSender.permission.C2D_MESSAGE";
    }
}
