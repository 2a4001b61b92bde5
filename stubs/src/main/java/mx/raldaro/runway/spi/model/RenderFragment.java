/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A widget's HTML. */
public record RenderFragment(String html) {

    public static RenderFragment of(String html) {
        return new RenderFragment(html);
    }

    public static RenderFragment empty() {
        return new RenderFragment("");
    }
}
