/*
 * Declares the Spring beans that assemble the demo plugin: typed properties, two stores over site
 * files, the lifecycle and activity pieces, the public-site views, the API endpoints, the showcase
 * content source, and the admin model and console controller. With proxyBeanMethods = false,
 * Spring does not intercept these methods, so one method must never call another. Each dependency
 * instead arrives as a method parameter. Platform services such as files, settings, messages,
 * access checks, captcha, sites, pages and the catalog come in that way and are handed straight to
 * constructors. Beans are singletons by Spring's default, so every consumer of a store receives
 * the same instance.
 */
package mx.raldaro.demo;

import mx.raldaro.runway.spi.CaptchaService;
import mx.raldaro.runway.spi.model.PluginInfo;
import mx.raldaro.runway.spi.service.AccessCheck;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.ContentChanges;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.PluginSiteFiles;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.spi.service.SitePages;
import mx.raldaro.runway.spi.service.Sites;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Wiring de la demo: registra cada pieza del plugin. La persistencia es un
 * archivo del sitio vía {@link PluginSiteFiles}.
 */
@Configuration(proxyBeanMethods = false)
public class DemoPluginConfig {

    // ═══ Servicios base ═══

    /** Propiedades tipadas del descriptor ({@code runway.plugin.runway-demo.*}). */
    @Bean
    @ConfigurationProperties("runway.plugin.runway-demo")
    public DemoAppProps runwayDemoAppProps() {
        // Spring binds the properties under the given prefix onto this instance after it is
        // created, so the constructor only supplies defaults.
        return new DemoAppProps();
    }

    /** El almacén de notas de la demo, sobre los archivos del sitio. */
    @Bean
    public DemoNotesStore runwayDemoNotesStore(PluginSiteFiles files) {
        // This single notes store is passed to the activity, the endpoints, the admin model and
        // the console controller, so all of them read and write the same instance.
        return new DemoNotesStore(files);
    }

    /**
     * El almacén del showcase: cacheado por sitio con un TTL corto y con los
     * cambios notificados vía {@link ContentChanges}.
     */
    @Bean
    public DemoShowcaseStore runwayDemoShowcaseStore(PluginSiteFiles files,
                                                     ContentChanges changes) {
        // The same store instance reaches DemoShowcaseSource and DemoConsoleController. A publish
        // from the console and an eviction from the source therefore act on one per-site cache.
        return new DemoShowcaseStore(files, changes);
    }

    @Bean
    public DemoLifecycle runwayDemoLifecycle() {
        // DemoLifecycle needs no collaborators, so it is built without arguments.
        return new DemoLifecycle();
    }

    /** La actividad de la demo sobre las notas y los sitios. */
    @Bean
    public DemoActivity runwayDemoActivity(DemoNotesStore notes, Sites sites) {
        // The activity works on the same notes store that the endpoints and the console use.
        return new DemoActivity(notes, sites);
    }

    // ═══ Vistas ═══

    /** Extensión de {@code <head>} en el sitio público: la analítica. */
    @Bean
    @Order(200)
    public DemoAnalyticsHead runwayDemoAnalyticsHead(DemoAppProps props,
                                                     PluginSettings settings) {
        // Order(200) places this head extension among other ordered beans of the same type, where
        // lower values come first in Spring's ordering.
        return new DemoAnalyticsHead(props, settings);
    }

    /** Widget en el sitio público: el aviso. */
    @Bean
    public DemoNoticeWidget runwayDemoNoticeWidget(DemoAppProps props,
                                                   PluginSettings settings,
                                                   Messages messages) {
        // Reads its configuration from both the typed props and the per-site plugin settings, and
        // its texts from Messages.
        return new DemoNoticeWidget(props, settings, messages);
    }

    /**
     * Widget en el sitio público: el formulario de feedback, con CAPTCHA vía
     * {@link CaptchaService}.
     */
    @Bean
    public DemoFeedbackWidget runwayDemoFeedbackWidget(PluginSettings settings,
                                                       Messages messages,
                                                       CaptchaService captcha) {
        // The same CaptchaService bean is also given to DemoEndpoints.
        return new DemoFeedbackWidget(settings, messages, captcha);
    }

    /** Validador del largo de los metadatos de una página. */
    @Bean
    public DemoMetaLengthCheck runwayDemoMetaLengthCheck(PluginSettings settings) {
        // Depends only on plugin settings.
        return new DemoMetaLengthCheck(settings);
    }

    // ═══ Rutas ═══

    /** Endpoints de la API propia de la demo. */
    @Bean
    public DemoEndpoints runwayDemoEndpoints(AccessCheck access,
                                             DemoNotesStore notes,
                                             Messages messages,
                                             PluginSettings settings,
                                             CaptchaService captcha) {
        // The endpoints share the notes store with the console and the admin model.
        return new DemoEndpoints(access, notes, messages, settings, captcha);
    }

    /**
     * Fuente de contenido de la demo ({@code key() = "runway-demo"}): la
     * página del showcase.
     */
    @Bean
    public DemoShowcaseSource runwayDemoShowcaseSource(DemoShowcaseStore store,
                                                       Messages messages) {
        // The source reads through the shared showcase store and uses Messages for the piece's
        // title.
        return new DemoShowcaseSource(store, messages);
    }

    // ═══ UI admin ═══

    /** El modelo del tablero admin ({@link DemoAdminModel}). */
    @Bean
    public DemoAdminModel runwayDemoAdminModel(DemoNotesStore notes,
                                               DemoAppProps props,
                                               PluginSettings settings,
                                               Sites sites,
                                               SitePages pages,
                                               PluginInfo self) {
        // PluginInfo self describes this plugin; it is also injected into the console controller.
        return new DemoAdminModel(notes, props, settings, sites, pages, self);
    }

    /** El controller de la consola de la demo. */
    @Bean
    public DemoConsoleController runwayDemoConsoleController(RequestContext request,
                                                             AccessCheck access,
                                                             Messages messages,
                                                             SitePages pages,
                                                             ContentCatalogView catalog,
                                                             DemoNotesStore notes,
                                                             DemoShowcaseStore showcase,
                                                             DemoActivity activity,
                                                             PluginInfo self) {
        // The controller receives both stores and the activity, so it can change notes and the
        // showcase that the source serves.
        return new DemoConsoleController(request, access, messages, pages,
            catalog, notes, showcase, activity, self);
    }
}
