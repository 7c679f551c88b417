/*
 * Carries out credential steps: depending on the step's action it creates or updates a process
 * credential, or enables or disables one by name. Step fields arrive as loose data and are
 * converted with the ObjectMapper into the field class the action needs. Names, credential values
 * and the acting user id are looked up through StepsCache for the current event id, so field
 * values act as cache paths rather than final text. Create and update share save and map, which
 * fill the entity and hand it to ProcessCredentialService, and create then stores the entity's id
 * in the cache for later steps.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.CredentialProperties;
import at.lorrorix.flowy.core.models.steps.properties.credential.CreateCredentialFields;
import at.lorrorix.flowy.core.models.steps.properties.credential.CredentialFields;
import at.lorrorix.flowy.core.models.steps.properties.credential.CredentialNameFields;
import at.lorrorix.flowy.core.models.steps.properties.credential.UpdateCredentialFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.ProcessCredentialNotFoundException;
import at.lorrorix.flowy.processing.exceptions.ProcessStepsException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.ProcessCredentialService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public final class CredentialStepExecutor implements StepExecutor<CredentialProperties> {
    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;
    private final ProcessCredentialService processCredentialService;

    @Override
    public void execute(final StepArguments<CredentialProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // Any action outside the four handled cases fails the step with ProcessStepsException
        // naming the action and the step type.
        switch (properties.getAction()) {
            case CREATE -> create(stepArguments);
            case UPDATE -> update(stepArguments);
            case ENABLE -> enable(stepArguments);
            case DISABLE -> disable(stepArguments);
            default -> throw new ProcessStepsException("Step action %s is not supported for step%s".formatted(properties.getAction(), stepArguments.getStep().getType()));
        }
    }

    @Override
    public StepType getType() {
        return StepType.CREDENTIAL;
    }

    /**
     * Starts from a fresh entity whose id is null, which makes save take the service's create
     * branch.
     */
    private void create(final StepArguments<CredentialProperties> stepArguments) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), CreateCredentialFields.class);
        final var entity = new ProcessCredentialEntity();
        save(stepArguments, fields, entity);
        // Written after save, so the cached value is whatever id the entity carries once the
        // service's create call returns; the key is the step's target object within this event's
        // cache.
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), entity.getId());
    }

    private void update(final StepArguments<CredentialProperties> stepArguments) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), UpdateCredentialFields.class);
        // The configured credential name is itself a cache path; the resolved text is the name
        // looked up below, and a missing value fails before any lookup.
        final var credentialName = getCredentialId(stepArguments, fields.getCredentialName());


        final var processCredentialOptional = processCredentialService.findByName(credentialName);
        // An unknown name stops the update with ProcessCredentialNotFoundException carrying that
        // name, so nothing is saved.
        if (processCredentialOptional.isEmpty()) {
            throw new ProcessCredentialNotFoundException(credentialName);
        }

        save(stepArguments, fields, processCredentialOptional.get());
    }

    /**
     * Fills the entity first, then picks create or update by whether it already has an id; both
     * calls pass the step's roles and the user id read from this event's cached request.
     */
    private void save(final StepArguments<CredentialProperties> stepArguments, final CredentialFields fields, final ProcessCredentialEntity entity) {
        map(stepArguments, fields, entity);

        if (entity.getId() == null) {
            processCredentialService.create(entity, fields.getRoles(), getUserId(stepArguments));
        } else {
            processCredentialService.update(entity, fields.getRoles(), getUserId(stepArguments));
        }
    }

    private void map(final StepArguments<CredentialProperties> stepArguments, final CredentialFields fields, final ProcessCredentialEntity entity) {
        entity.setType(fields.getType());

        // The stored name is the value resolved through the event cache, not the raw field text.
        final var name = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getName(), String.class);
        entity.setName(name);

        // Each supported credential type resolves its own value fields through the cache; an
        // unsupported type throws IllegalArgumentException after type and name are already set on
        // the entity.
        final Object values = switch (fields.getType()) {
            case REST -> {
                // REST values are a free-form map of key to cache path, each resolved as Object,
                // so a path pointing at a number stores that number rather than text.
                final Map<String, Object> rest = new HashMap<>();
                ((Map<String, String>) fields.getValues()).forEach((key, value) -> rest.put(key, stepsCache.safeGet(stepArguments.getEventEntity().getId(), value, Object.class)));
                yield rest;
            }
            case PAYMENT_SENSE_PAC -> {
                // The values object is changed in place: each of its five string fields is
                // replaced by its resolved cache value before it is yielded.
                final var pac = (PaymentSensePacCredentialValues) fields.getValues();
                pac.setHostUrl(stepsCache.safeGet(stepArguments.getEventEntity().getId(), pac.getHostUrl(), String.class));
                pac.setUsername(stepsCache.safeGet(stepArguments.getEventEntity().getId(), pac.getUsername(), String.class));
                pac.setApiKey(stepsCache.safeGet(stepArguments.getEventEntity().getId(), pac.getApiKey(), String.class));
                pac.setSoftwareHouseId(stepsCache.safeGet(stepArguments.getEventEntity().getId(), pac.getSoftwareHouseId(), String.class));
                pac.setInstallerId(stepsCache.safeGet(stepArguments.getEventEntity().getId(), pac.getInstallerId(), String.class));

                yield pac;
            }
            case PAYMENT_SENSE_CONNECT_E -> {
                final var connectE = (PaymentSenseConnectECredentialValues) fields.getValues();
                connectE.setHostUrl(stepsCache.safeGet(stepArguments.getEventEntity().getId(), connectE.getHostUrl(), String.class));
                connectE.setJwt(stepsCache.safeGet(stepArguments.getEventEntity().getId(), connectE.getJwt(), String.class));
                connectE.setMerchantUrl(stepsCache.safeGet(stepArguments.getEventEntity().getId(), connectE.getMerchantUrl(), String.class));

                yield connectE;
            }
            default -> throw new IllegalArgumentException("Process credential type %s is not supported".formatted(fields.getType()));
        };
        // Whatever form the values took, they are converted into a plain Map<String, Object>
        // before being stored on the entity.
        entity.setValues(objectMapper.convertValue(values, new TypeReference<Map<String, Object>>() {
        }));
    }

    /**
     * Enable and disable read only the name path, resolve it as update does, and pass the
     * resulting name to the service.
     */
    private void enable(final StepArguments<CredentialProperties> stepArguments) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), CredentialNameFields.class);
        final var credentialName = getCredentialId(stepArguments, fields.getCredentialName());
        processCredentialService.enable(credentialName);
    }

    private void disable(final StepArguments<CredentialProperties> stepArguments) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), CredentialNameFields.class);
        final var credentialName = getCredentialId(stepArguments, fields.getCredentialName());
        processCredentialService.disable(credentialName);
    }

    /**
     * A null cache result throws ProcessCredentialNotFoundException without a name; any non-null
     * value is cast to String.
     */
    private String getCredentialId(final StepArguments<CredentialProperties> stepArguments, final String credentialIdPath) {
        final var credentialNameRaw = stepsCache.safeGet(stepArguments.getEventEntity().getId(), credentialIdPath, Object.class);
        if (credentialNameRaw == null) {
            throw new ProcessCredentialNotFoundException(null);
        }
        return (String) credentialNameRaw;
    }

    private long getUserId(final StepArguments<CredentialProperties> stepArguments) {
        // Reads the acting user id from this event's cached REST request as a Long and unboxes it
        // to long.
        return stepsCache.safeGet(stepArguments.getEventEntity().getId(), "$.restRequest.userId", Long.class);
    }
}
