/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A route a plugin serves; an anonymous POST takes forms that carry no CSRF token. */
public record Route(String method, String path, Realm realm, SurfacePosture posture, boolean anonymous) {

    public Route(String method, String path, Realm realm, SurfacePosture posture) {
        this(method, path, realm, posture, false);
    }

    public static Route anonymousPost(String path, SurfacePosture posture) {
        return new Route("POST", path, Realm.TENANT, posture, true);
    }
}
