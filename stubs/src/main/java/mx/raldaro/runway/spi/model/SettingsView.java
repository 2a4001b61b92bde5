/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** A site's plugin settings by flat key; every read answers its default when the key is absent. */
public record SettingsView(Map<String, Object> values) {

    public boolean bool(String key, boolean fallback) {
        Object value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value.toString().strip());
    }

    public String string(String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : value.toString();
    }

    /** The integer, clamped to {@code min..max}. */
    public long integer(String key, long fallback, long min, long max) {
        Object value = values.get(key);
        long n = value == null ? fallback : Long.parseLong(value.toString().strip());
        return Math.max(min, Math.min(max, n));
    }

    public BigDecimal decimal(String key, BigDecimal fallback) {
        Object value = values.get(key);
        return value == null ? fallback : new BigDecimal(value.toString().strip());
    }

    /** A YAML list (a single value is a list of one); empty when absent. */
    public List<String> list(String key) {
        Object value = values.get(key);
        if (value instanceof List<?> items) {
            return items.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(value.toString());
    }
}
