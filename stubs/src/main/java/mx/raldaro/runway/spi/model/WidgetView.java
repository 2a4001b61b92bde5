/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.Locale;
import java.util.Map;

/** One widget placement being rendered; chrome when it sits in the site's master header. */
public record WidgetView(SiteView site, boolean chrome, Locale locale, String instanceId, String path,
        Map<String, String> query) {

    public boolean isChrome() {
        return chrome;
    }
}
