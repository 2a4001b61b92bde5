/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

/** Tells the host that a content source's piece changed. */
public interface ContentChanges {

    void changed(String siteId, String sourceKey, String id);
}
