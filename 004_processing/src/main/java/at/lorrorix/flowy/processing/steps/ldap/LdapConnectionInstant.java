/*
 * Pairs a fixed LdapTemplate with a mutable last-use time that the connection manager updates and
 * reads when evicting idle templates.
 */
package at.lorrorix.flowy.processing.steps.ldap;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.ldap.core.LdapTemplate;

@Getter
@Setter
@RequiredArgsConstructor
public class LdapConnectionInstant {

    private Instant lastActive;

    private final LdapTemplate template;

}
