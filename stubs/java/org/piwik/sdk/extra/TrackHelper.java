// Stand-in for org.piwik.sdk.extra.TrackHelper of the Piwik Android SDK 3.x, which no registry serves.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds screens, events, searches and downloads and hands them to a tracker with with(tracker).
 */
public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public Search search(String keyword) {
        return new Search(keyword);
    }

    public Download download() {
        return new Download();
    }

    public abstract static class Builder {
        final Map<String, String> fields = new LinkedHashMap<>();

        Builder(String type) {
            fields.put("type", type);
        }

        public void with(Tracker tracker) {
            tracker.track(new LinkedHashMap<>(fields));
        }
    }

    public static class Screen extends Builder {
        Screen(String path) {
            super("screen");
            fields.put("path", path);
        }

        public Screen title(String title) {
            fields.put("title", title);
            return this;
        }

        /**
         * A custom variable of the screen, kept as "variable<index>" = "name=value".
         */
        public Screen variable(int index, String name, String value) {
            fields.put("variable" + index, name + "=" + value);
            return this;
        }
    }

    public static class EventBuilder extends Builder {
        EventBuilder(String category, String action) {
            super("event");
            fields.put("category", category);
            fields.put("action", action);
        }

        public EventBuilder name(String name) {
            fields.put("name", name);
            return this;
        }

        public EventBuilder value(Float value) {
            fields.put("value", String.valueOf(value));
            return this;
        }
    }

    public static class Search extends Builder {
        Search(String keyword) {
            super("search");
            fields.put("keyword", keyword);
        }

        public Search category(String category) {
            fields.put("category", category);
            return this;
        }

        public Search count(Integer count) {
            fields.put("count", String.valueOf(count));
            return this;
        }
    }

    public static class Download extends Builder {
        Download() {
            super("download");
        }

        public Download version(String version) {
            fields.put("version", version);
            return this;
        }

        public Download identifier(DownloadTracker.Extra extra) {
            fields.put("identifier", extra.buildIdentifier());
            return this;
        }
    }
}
