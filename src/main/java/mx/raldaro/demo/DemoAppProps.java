/*
 * Holds the plugin's deployment settings as four groups marked as nested configuration properties
 * for Spring Boot. Each group object is final and created up front, so its getter never returns
 * null and values are filled in through the group's setters. The setters normalise null or blank
 * input, so readers such as hasKey and the head block can call string methods without null checks.
 */
package mx.raldaro.demo;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * The plugin's own deployment configuration: the banner, the cache, the generator label and the
 * analytics write key.
 */
public class DemoAppProps {

    @NestedConfigurationProperty
    private final Banner banner = new Banner();

    @NestedConfigurationProperty
    private final Cache cache = new Cache();

    @NestedConfigurationProperty
    private final Generator generator = new Generator();

    @NestedConfigurationProperty
    private final Analytics analytics = new Analytics();

    public Banner getBanner() { return banner; }
    public Cache getCache() { return cache; }
    public Generator getGenerator() { return generator; }
    public Analytics getAnalytics() { return analytics; }

    /** The testing banner: whether it is shown and its text. A null text is stored as blank. */
    public static class Banner {
        private boolean enabled = true;
        private String text = "";

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public String getText() { return text; }
        public void setText(String text) { this.text = text == null ? "" : text; }
    }

    public static class Cache {
        /**
         * Defaults to 500. The setter stores any int unchanged, including zero or a negative
         * value.
         */
        private int maxEntries = 500;

        public int getMaxEntries() { return maxEntries; }
        public void setMaxEntries(int maxEntries) { this.maxEntries = maxEntries; }
    }

    public static class Generator {
        private String label = "Runway Demo";

        public String getLabel() { return label; }
        public void setLabel(String label) {
            // A null, empty or whitespace-only label falls back to the default, so the generator
            // meta tag always has text.
            this.label = label == null || label.isBlank() ? "Runway Demo" : label;
        }
    }

    /** The analytics write key; blank means none is configured. */
    public static class Analytics {
        private String writeKey = "";

        public String getWriteKey() { return writeKey; }
        public void setWriteKey(String writeKey) {
            // Null becomes blank, so hasKey and getWriteKey never see null.
            this.writeKey = writeKey == null ? "" : writeKey;
        }

        /**
         * A whitespace-only key counts as absent: a key of three spaces gives false.
         */
        public boolean hasKey() { return !writeKey.isBlank(); }
    }
}
