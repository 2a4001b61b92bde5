/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** A site's CAPTCHA: whether it is on, the form field its answer comes in, and its markup. */
public record CaptchaWidget(boolean active, String tokenField, String html) {
}
