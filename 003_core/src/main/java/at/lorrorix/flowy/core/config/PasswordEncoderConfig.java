/*
 * Provides the PasswordEncoder as BCrypt at default strength. Hashes are salted, so they must be
 * checked with matches and not by comparing encoded strings.
 */
package at.lorrorix.flowy.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class PasswordEncoderConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

}
