/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.util.Optional;

import mx.raldaro.runway.spi.model.SiteView;

/** The host's sites. */
public interface Sites {

    Optional<SiteView> find(String siteId);
}
