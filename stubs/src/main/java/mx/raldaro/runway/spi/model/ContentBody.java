/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** The HTML body of a content piece. */
public record ContentBody(String html) {

    public static ContentBody of(String html) {
        return new ContentBody(html);
    }

    public static ContentBody empty() {
        return new ContentBody("");
    }
}
