/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

/** One result of a page quality check; an error keeps the page a draft. */
public record Finding(Severity severity, String code, String message) {

    public enum Severity { INFO, WARNING, ERROR }

    public static Finding info(String code, String message) {
        return new Finding(Severity.INFO, code, message);
    }

    public static Finding warning(String code, String message) {
        return new Finding(Severity.WARNING, code, message);
    }

    public static Finding error(String code, String message) {
        return new Finding(Severity.ERROR, code, message);
    }
}
