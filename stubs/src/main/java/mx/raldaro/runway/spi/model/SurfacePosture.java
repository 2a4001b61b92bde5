/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** How visible a route is; a discoverable one may be listed. */
public record SurfacePosture(boolean listed) {

    public static SurfacePosture discoverable() {
        return new SurfacePosture(true);
    }

    public static SurfacePosture safeDefault() {
        return new SurfacePosture(false);
    }
}
