/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.InstallResult;
import mx.raldaro.runway.spi.model.StarterPage;

/** A site's pages. */
public interface SitePages {

    InstallResult install(String siteId, StarterPage page);

    /** The path of the page installed under the slug. */
    Optional<String> pathOf(String siteId, String slug);
}
