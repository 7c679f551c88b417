/*
 * Builds the security filter chain on top of the core configuration and adds request rules under
 * which only logout and whoami need an authenticated user.
 */
package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.core.config.CoreWebSecurityConfig;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@RequiredArgsConstructor
public class HttpSecurityConfig {

    private final CoreWebSecurityConfig coreWebSecurityConfig;

    @Bean
    protected SecurityFilterChain httpSecurity(final HttpSecurity httpSecurity) throws Exception {
        final var httpSecurityConfigured = coreWebSecurityConfig.httpSecurity(httpSecurity);

        // Matchers are checked in order and the first match wins, so the login paths stay open,
        // logout and whoami require authentication, and every other path, such as "/system/other",
        // is permitted.
        httpSecurityConfigured.authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
                .requestMatchers("/system/login", "/system/login-by-password")
                .permitAll()
                .requestMatchers("/system/logout", "/system/user/whoami")
                .authenticated()
                .anyRequest()
                .permitAll());

        return httpSecurityConfigured.build();
    }
}
