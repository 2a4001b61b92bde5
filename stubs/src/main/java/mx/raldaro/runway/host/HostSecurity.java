/*
 * Stand-in host: sign-in over HTTP Basic with the users of application.yml, and CSRF.
 */
package mx.raldaro.runway.host;

import mx.raldaro.runway.spi.EndpointContributor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/**
 * /__admin/** and the stand-in routes need a signed-in user; public pages and plugin routes don't.
 * CSRF is on, but for the plugin's anonymous-POST routes and the stand-in routes.
 */
@Configuration(proxyBeanMethods = false)
public class HostSecurity {

    static final String STAND_IN = "/__stand-in/";

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
            ObjectProvider<EndpointContributor> endpoints) throws Exception {
        http.authorizeHttpRequests(a -> a
                        .requestMatchers("/__admin/**", STAND_IN + "**").authenticated()
                        .anyRequest().permitAll())
                .httpBasic(Customizer.withDefaults())
                .csrf(c -> c.ignoringRequestMatchers(request -> request.getRequestURI().startsWith(STAND_IN)
                        || endpoints.orderedStream().flatMap(e -> e.routes().stream()).anyMatch(r -> r.anonymous()
                                && r.method().equalsIgnoreCase(request.getMethod())
                                && r.path().equals(request.getRequestURI()))));
        return http.build();
    }

    @Bean
    public UserDetailsService users(HostProperties props) {
        return new InMemoryUserDetailsManager(props.users().stream()
                .map(u -> User.withUsername(u.name()).password(u.password())
                        .authorities(u.authorities().toArray(String[]::new)).build())
                .toList());
    }
}
