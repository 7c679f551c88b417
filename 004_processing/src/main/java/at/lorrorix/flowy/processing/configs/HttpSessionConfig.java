/*
 * Makes sessions identified by an X-Auth-Token request and response header instead of a cookie, so
 * clients send that header to keep their session.
 */
package at.lorrorix.flowy.processing.configs;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

@Configuration
class HttpSessionConfig {

    @Bean
    HttpSessionIdResolver httpSessionIdResolver() {
        return HeaderHttpSessionIdResolver.xAuthToken();
    }
}
