/*
 * Part of the host (Robolectric stands in for the phone): the device's OpenGL ES version, which
 * Robolectric's ActivityManager gives as 0.0. A phone that runs ARCore has OpenGL ES 3.0, and the
 * app checks for it before it asks ARCore. Named in robolectric.properties, so every run has it.
 */
package host;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {
    @Implementation
    @Override
    protected ConfigurationInfo getDeviceConfigurationInfo() {
        ConfigurationInfo info = super.getDeviceConfigurationInfo();
        if (info.reqGlEsVersion == 0)
            info.reqGlEsVersion = 0x30000;
        return info;
    }
}
