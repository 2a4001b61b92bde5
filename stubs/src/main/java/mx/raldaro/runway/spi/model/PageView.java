/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A page as a quality check sees it: its site, its metadata and its rendered HTML. */
public record PageView(SiteView site, Page page, String resolvedHtml) {

    public record Page(String title, String description) {
    }
}
