/*
 * Stand-in for ARCore's ArCoreApk (com.google.ar:core), which this build doesn't take: a device
 * service. It reports ARCore as supported and installed, as on the resort's phones.
 */
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}
