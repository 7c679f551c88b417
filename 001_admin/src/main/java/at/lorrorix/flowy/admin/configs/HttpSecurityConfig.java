/*
 * Builds the security filter chain by taking the shared core configuration and adding URL rules.
 * The API docs, the actuator health, info and openapi endpoints, login, password setup and reset,
 * and captcha creation are open; every other request needs authentication.
 */
package at.lorrorix.flowy.admin.configs;

import at.lorrorix.flowy.core.config.CoreWebSecurityConfig;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@RequiredArgsConstructor
class HttpSecurityConfig {

    private final CoreWebSecurityConfig coreWebSecurityConfig;

    @Bean
    protected SecurityFilterChain httpSecurity(final HttpSecurity httpSecurity) throws Exception {
        final var httpSecurityConfigured = coreWebSecurityConfig.httpSecurity(httpSecurity);
        // Matchers are checked in order, so anyRequest must stay last or the open paths after it
        // would be unreachable.
        httpSecurityConfigured
                .authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
                        .requestMatchers(
                                "/swagger-ui/**",
                                "/v3/api-docs/**",
                                "/actuator/health",
                                "/actuator/info",
                                "/actuator/openapi",
                                "/login",
                                "/set-password",
                                "/forgot-password",
                                "/captcha/create"
                        )
                        .permitAll()
                        .anyRequest()
                        .authenticated());

        // Build only after the authorization rules are added, since the built chain cannot be
        // changed.
        return httpSecurityConfigured.build();
    }

}
