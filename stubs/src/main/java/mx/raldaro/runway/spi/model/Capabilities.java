/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.Set;

/** The named capabilities an extension declares. */
public record Capabilities(Set<String> names) {

    public static Capabilities of(String... names) {
        return new Capabilities(Set.of(names));
    }
}
