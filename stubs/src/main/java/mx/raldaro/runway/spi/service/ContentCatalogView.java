/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mx.raldaro.runway.spi.model.CatalogEntry;

/** A site's content catalog: its pages and every content source's pieces. */
public interface ContentCatalogView {

    List<CatalogEntry> entries(String siteId);

    /** @throws IllegalArgumentException for an unsafe path */
    boolean servablePath(String siteId, String path);

    /** The slug of the page at the path. */
    Optional<String> pageAt(String siteId, String path, Locale locale);

    void refresh(String siteId);
}
