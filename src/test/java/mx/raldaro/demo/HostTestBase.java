/*
 * Base for Spring Boot tests against the host application. A temporary data folder is made once
 * per JVM, handed to runway.host.data-dir, and emptied before each test. After deleting the files,
 * a wholesale "reset" event goes to both test sites, "demo" and "other", so what the plugin and
 * the host keep in memory matches the empty folder. Subclasses inherit MockMvc, the showcase
 * store, the catalog view and the event entry point, plus settings() to write a site's plugin
 * settings.
 */
package mx.raldaro.demo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mx.raldaro.runway.host.HostEvents;
import mx.raldaro.runway.host.RunwayHostApplication;
import mx.raldaro.runway.spi.model.SiteLifecycleEvent;
import mx.raldaro.runway.spi.service.ContentCatalogView;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/** The stand-in host's application, with its data folder emptied before each test. */
@SpringBootTest(classes = RunwayHostApplication.class)
@AutoConfigureMockMvc
abstract class HostTestBase {

    /**
     * Static, so the property source and LifecycleTest can read it before any context exists.
     * Every context in the run shares this path.
     */
    static final Path DATA;

    static {
        try {
            DATA = Files.createTempDirectory("runway-demo-test");
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped. The class
            // then fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts, so each context gets the same folder.
        registry.add("runway.host.data-dir", DATA::toString);
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    DemoShowcaseStore showcase;
    @Autowired
    ContentCatalogView catalog;
    @Autowired
    HostEvents events;

    @BeforeEach
    void emptyData() throws IOException {
        // The folder itself is removed as well. Code that writes a file afterwards must create its
        // directories, as settings() does.
        FileSystemUtils.deleteRecursively(DATA);
        // A wholesale event clears what the plugin and the host keep in memory for a site.
        for (String site : new String[] {"demo", "other"}) {
            events.lifecycle(new SiteLifecycleEvent(site, "reset", true, false));
        }
    }

    /** Writes a site's plugin settings file as the host reads it. */
    static void settings(String siteId, String yaml) throws IOException {
        // The file lands at DATA/<site>/plugins/runway-demo.yml. The plugin folder may not exist
        // after emptyData, hence the createDirectories call.
        Path file = DATA.resolve(siteId).resolve("plugins/runway-demo.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }
}
