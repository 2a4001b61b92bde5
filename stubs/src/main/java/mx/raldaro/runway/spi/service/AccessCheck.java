/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.service;

/** Whether the current user holds a permission. */
public interface AccessCheck {

    boolean may(String permission);
}
