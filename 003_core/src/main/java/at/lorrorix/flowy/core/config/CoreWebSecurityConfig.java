/*
 * Adds the core module's rules to an HttpSecurity supplied by a caller. Basic auth, CSRF, logout
 * and the request cache are switched off, and /actuator/prometheus is limited to whitelisted
 * client addresses. Access and authentication failures go to the Flowy handlers. The whitelist is
 * read from the instance global settings on every request to that endpoint.
 */
package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.globalsettings.InstanceGlobalSettingAccessor;
import at.lorrorix.flowy.core.handlers.FlowyAccessDeniedHandler;
import at.lorrorix.flowy.core.handlers.FlowyAuthenticationEntryPoint;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

@RequiredArgsConstructor
@EnableMethodSecurity
@Configuration
public class CoreWebSecurityConfig {

    private static final String LOCALHOST_IPV4 = "127.0.0.1";
    private static final String LOCALHOST_IPV6 = "::1";

    private final FlowyAuthenticationEntryPoint flowyAuthenticationEntryPoint;

    private final FlowyAccessDeniedHandler flowyAccessDeniedHandler;

    private final InstanceGlobalSettingAccessor settingAccessor;

    /**
     * Mutates and returns the given builder without building it, so the caller can add further
     * rules before building its filter chain.
     */
    public HttpSecurity httpSecurity(final HttpSecurity httpSecurity) throws Exception {
        // @formatter:off
        httpSecurity
            .httpBasic(configurer -> configurer.disable())
            .csrf(configurer -> configurer.disable())
            .logout(configurer -> configurer.disable())
            .requestCache(configurer -> configurer.disable())
            .authorizeHttpRequests(authorizeHttpRequests -> authorizeHttpRequests
                .requestMatchers("/actuator/prometheus")
                    .access((authentication, context) -> accessByIp(context)))
            .exceptionHandling(exceptionHandling -> exceptionHandling
                .accessDeniedHandler(flowyAccessDeniedHandler)
                .authenticationEntryPoint(flowyAuthenticationEntryPoint));
        // @formatter:on

        return httpSecurity;
    }

    private AuthorizationDecision accessByIp(final RequestAuthorizationContext context) {
        final var security = settingAccessor.getCommonValues().getSecurity();

        // copy so the configured whitelist is not modified by the additions below
        final List<String> ipAddresses = (security != null && security.getPrometheusMetricsWhitelist() != null)
            ? new ArrayList<>(security.getPrometheusMetricsWhitelist()) : new ArrayList<>();

        ipAddresses.add(LOCALHOST_IPV4);
        ipAddresses.add(LOCALHOST_IPV6); // IPV6

        for (final var ipAddress : ipAddresses) {
            // IpAddressMatcher accepts a single address or a CIDR range and compares it with the
            // request's remote address. Behind a proxy, that is the proxy's address.
            final var ipAddressMatcher = new IpAddressMatcher(ipAddress);
            if (ipAddressMatcher.matches(context.getRequest())) {
                return new AuthorizationDecision(true);
            }
        }

        return new AuthorizationDecision(false);
    }

}
