/*
 * Builds a Spring LdapTemplate from stored LDAP credential values by configuring a new context
 * source, finishing its setup by hand and wrapping it in a template.
 */
package at.lorrorix.flowy.core.steps.ldap;

import at.lorrorix.flowy.core.components.ConnectionCreator;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;

import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.stereotype.Component;

@Component
public class LdapConnectionCreator implements ConnectionCreator<LdapTemplate, LdapCredentialValues> {

    @Override
    public LdapTemplate create(final LdapCredentialValues credentialValues) {

        final var contextSource = new LdapContextSource();
        contextSource.setUrl("ldap://%s:%s".formatted(credentialValues.getHost(), credentialValues.getPort()));
        // Base DN, bind DN and password are each optional; a null value is simply not set, so the
        // source keeps its own default for it.
        if(credentialValues.getBaseDn() != null) {
            contextSource.setBase(credentialValues.getBaseDn());
        }
        if(credentialValues.getUserDn() != null) {
            contextSource.setUserDn(credentialValues.getUserDn());
        }
        if(credentialValues.getPassword() != null) {
            contextSource.setPassword(credentialValues.getPassword());
        }
        // The source is created outside the Spring container, so nothing else calls
        // afterPropertiesSet; it must run here before the template uses the source.
        contextSource.afterPropertiesSet();

        final LdapTemplate ldapTemplate = new LdapTemplate(contextSource);

        // Makes the template swallow PartialResultException, which servers cause by returning
        // referrals, instead of failing the whole search.
        ldapTemplate.setIgnorePartialResultException(true);

        return ldapTemplate;
    }

}
