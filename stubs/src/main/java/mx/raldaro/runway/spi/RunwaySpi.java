/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi;

/** Facts about the SPI the host runs. */
public final class RunwaySpi {

    private RunwaySpi() {
    }

    /** The SPI version of the running host. */
    public static String runtimeVersion() {
        return "1.0.0";
    }
}
