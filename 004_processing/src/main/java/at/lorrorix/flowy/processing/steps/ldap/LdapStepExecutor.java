/*
 * Runs one LDAP operation per step against a template obtained from LdapConnectionManager for the
 * credential named in the step. The step's free-form fields are converted with Jackson into bind,
 * search or modify field objects depending on the action. Bind creates a new entry, search stores
 * mapped results in the steps cache, and any other action modifies an existing entry. Bind and
 * modify both pass their attributes through setAttributesValues, which turns a flat name/value
 * list into multi-valued attributes.
 */
package at.lorrorix.flowy.processing.steps.ldap;

import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.LdapAction;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.ldap.AttributeValue;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapBindFields;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapModifyFields;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapSearchFields;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapStepProperties;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class LdapStepExecutor implements StepExecutor<LdapStepProperties> {

    private final ProcessCredentialCacheService processCredentialCacheService;

    private final CredentialsSecurity credentialsSecurity;

    private final StepsCache stepsCache;

    private final LdapConnectionManager ldapConnectionManager;

    private final ObjectMapper objectMapper;

    @SuppressWarnings("unchecked")
    @Override
    public void execute(final StepArguments<LdapStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
        // Credential values are looked up on every run, even when a template for this name is
        // already cached, so a credential missing from the cache fails the step here with
        // HttpNotFoundException.
        final var ldapTemplate = ldapConnectionManager.getConnection(credentialName, getCredentialValues(credentialName));
        if (LdapAction.BIND.equals(properties.getAction())) {
            final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), LdapBindFields.class);
            final var context = new DirContextAdapter(fields.getDn());
            context.setAttributeValues("objectclass", fields.getObjectClassAttributes());
            // LdapBindFields is passed where LdapModifyFields is expected, so bind fields carry
            // the same attribute list as modify fields, plus the object classes set just above.
            setAttributesValues(fields, context);
            ldapTemplate.bind(context);
        } else if (LdapAction.SEARCH.equals(properties.getAction())) {
            final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), LdapSearchFields.class);
            stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(),
                ldapTemplate.search(fields.getDn() == null ? "" : fields.getDn(), fields.getFilter(),
                    (fields.getSearchKey() != null && !fields.getSearchKey().isEmpty()) ? (AttributesMapper<Object>) (attrs -> {
                        final var attr = attrs.get(fields.getSearchKey());
                        if (attr == null) {
                            return null;
                        }
                        if (attr.size() == 1) {
                            return attr.get().toString();
                        } else {
                            final var res = new ArrayList<String>();
                            for (int i = 0; i < attr.size(); i++) {
                                res.add(attr.get(i).toString());
                            }
                            return res;
                        }
                    }) : (AttributesMapper<Object>) Object::toString));
        } else {
            final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), LdapModifyFields.class);
            // Attribute values set on the looked-up context are recorded as modifications, which
            // modifyAttributes then writes back to the entry at dn.
            final var context = ldapTemplate.lookupContext(fields.getDn());
            setAttributesValues(fields, context);
            ldapTemplate.modifyAttributes(context);
        }
    }

    @Override
    public StepType getType() {
        return StepType.LDAP;
    }

    private LdapCredentialValues getCredentialValues(final String credentialName) {
        return credentialsSecurity.getValues(processCredentialCacheService.get(credentialName)
                .orElseThrow(() -> new HttpNotFoundException("Credential #%s was not found".formatted(credentialName))),
            LdapCredentialValues.class);
    }

    private void setAttributesValues(final LdapModifyFields fields, final DirContextOperations context) {
        // Groups values by attribute name, keeping input order, so entries mail=a, mail=b, cn=x
        // become mail=[a, b] and cn=[x]; each name's values replace whatever the context held for
        // it.
        final var attributeMap =
            fields.getAttributeValues().stream().collect(Collectors.groupingBy(AttributeValue::getName,
                Collectors.mapping(AttributeValue::getValue, Collectors.toList())));
        attributeMap.keySet().forEach(k -> context.setAttributeValues(k, attributeMap.get(k).toArray()));
    }

}
