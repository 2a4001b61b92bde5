/*
 * Stand-in for the host's SPI: written from the plugin's calls, not the real host type.
 */
package mx.raldaro.runway.spi.model;

import java.util.List;

/** How a page install ended, where the page is, and the findings that kept it a draft. */
public record InstallResult(Outcome outcome, String path, List<Finding> blocking) {

    public enum Outcome { PUBLISHED, PENDING_REVIEW, DRAFT_BLOCKED, ALREADY_EXISTS }
}
