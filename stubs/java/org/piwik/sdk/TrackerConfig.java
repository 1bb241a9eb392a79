// Stand-in for org.piwik.sdk.TrackerConfig of the Piwik Android SDK 3.x, which no registry serves.
package org.piwik.sdk;

/**
 * Where a tracker would send to: the tracking API URL and the site id.
 */
public class TrackerConfig {

    private final String apiUrl;
    private final int siteId;

    public TrackerConfig(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static TrackerConfig createDefault(String apiUrl, int siteId) {
        return new TrackerConfig(apiUrl, siteId);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getSiteId() {
        return siteId;
    }
}
