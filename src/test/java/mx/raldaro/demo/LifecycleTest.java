/*
 * Starts the host application on its own, outside the Spring test context, closes it at once, and
 * checks the captured output for the plugin's start and stop log lines. It borrows only
 * HostTestBase's data path and none of its setup.
 */
package mx.raldaro.demo;

import static org.assertj.core.api.Assertions.assertThat;

import mx.raldaro.runway.host.RunwayHostApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Job 1: the host starts and stops the plugin, and both are logged. */
@ExtendWith(OutputCaptureExtension.class)
class LifecycleTest {

    @Test
    void startAndStopAreLogged(CapturedOutput output) {
        // Port 0 lets the system pick a free port. close() stops the context, and that stop is
        // what prints the "stopping" line.
        SpringApplication.run(RunwayHostApplication.class, "--server.port=0",
                "--runway.host.data-dir=" + HostTestBase.DATA).close();
        assertThat(output).contains(
                "runway-demo 1.0.0 started — install dir plugins/runway-demo; built against SPI 1.0.0, running on SPI 1.0.0",
                "runway-demo stopping");
    }
}
