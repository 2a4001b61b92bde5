/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** Which side of the host a route belongs to. */
public enum Realm { TENANT }
