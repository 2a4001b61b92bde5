/*
 * Stand-in host: a plain Spring Boot application that loads the runway-demo plugin and does the
 * host's part for it (see README.md). It is not the real CMS host.
 */
package mx.raldaro.runway.host;

import mx.raldaro.demo.DemoPluginConfig;
import mx.raldaro.runway.spi.model.PluginInfo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** The start: {@code mvn spring-boot:run}. */
@SpringBootApplication
@Import(DemoPluginConfig.class)
@EnableMethodSecurity
@EnableConfigurationProperties(HostProperties.class)
public class RunwayHostApplication implements WebMvcConfigurer {

    private final HostProperties props;

    public RunwayHostApplication(HostProperties props) {
        this.props = props;
    }

    public static void main(String[] args) {
        SpringApplication.run(RunwayHostApplication.class, args);
    }

    @Bean
    public PluginInfo pluginInfo() {
        return props.plugin();
    }

    /** The plugin's static files, ahead of the catch-all that serves routes and pages. */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.setOrder(-1);
        registry.addResourceHandler("/__plugin/" + props.plugin().id() + "/static/**")
                .addResourceLocations("classpath:/static/");
    }
}
