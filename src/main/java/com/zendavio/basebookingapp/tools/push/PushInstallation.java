/*
 * Describes this device as a push installation: the constructor fills in the alias and device
 * token and fixes the device type, operating system and OS version from the running platform.
 * enabled starts true. id and platform are not set by the constructor and stay null for a new
 * instance.
 */
package com.zendavio.basebookingapp.tools.push;

import android.os.Build;

public class PushInstallation {

    private String id;
    private String alias;
    private boolean enabled;
    private String platform;
    private String deviceToken;
    private String deviceType;
    private String operatingSystem;
    private String osVersion;

    public PushInstallation(String alias, String deviceToken) {
        this.deviceType = "ANDROID";
        this.operatingSystem = "android";
        // The Android release string of the running device, e.g. 13.
        this.osVersion = Build.VERSION.RELEASE;
        this.alias = alias;
        this.deviceToken = deviceToken;
        this.enabled = true;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public String toString() {
        // Prints every field; null strings show as 'null' inside the quotes, e.g. id='null' for a
        // new instance.
        final StringBuffer sb = new StringBuffer("PushInstallation{");
        sb.append("id='").append(id).append('\'');
        sb.append(", alias='").append(alias).append('\'');
        sb.append(", enabled=").append(enabled);
        sb.append(", platform='").append(platform).append('\'');
        sb.append(", deviceToken='").append(deviceToken).append('\'');
        sb.append(", deviceType='").append(deviceType).append('\'');
        sb.append(", operatingSystem='").append(operatingSystem).append('\'');
        sb.append(", osVersion='").append(osVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
