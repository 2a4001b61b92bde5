/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

import java.io.IOException;
import java.util.Optional;

/** The plugin's own files of a site. */
public interface PluginSiteFiles {

    /** Empty when the file is absent. */
    Optional<String> readText(String siteId, String name) throws IOException;

    void writeText(String siteId, String name, String text) throws IOException;

    /** Whether there was a file. */
    boolean delete(String siteId, String name) throws IOException;
}
