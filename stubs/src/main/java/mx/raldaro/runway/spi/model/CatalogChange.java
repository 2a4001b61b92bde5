/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;

/** A change to a site's content catalog, with the piece's URLs before and after. */
public record CatalogChange(
        String siteId,
        Cause cause,
        String sourceKey,
        String id,
        String pluginId,
        List<LocalizedUrl> previousUrls,
        List<LocalizedUrl> currentUrls,
        boolean local) {

    /** What changed the catalog. */
    public enum Cause { PAGE, CONTENT, SETTINGS }
}
