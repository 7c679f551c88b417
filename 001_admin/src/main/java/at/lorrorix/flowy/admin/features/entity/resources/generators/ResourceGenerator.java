/*
 * Contract for one kind of generated entity resource, chosen through getType. It covers checking
 * and saving requested resource differences, and creating, updating and deleting the system
 * resources of an entity. The write operations receive a Hazelcast TransactionContext.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.EntityResourceType;
import at.lorrorix.flowy.admin.features.entity.resources.models.ResourceDiff;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import com.hazelcast.transaction.TransactionContext;

import java.util.List;
import java.util.Set;

import org.springframework.lang.NonNull;

public interface ResourceGenerator {

    EntityResourceType getType();

    /**
     * The set of resource differences describes the requested changes for the given action.
     */
    void validate(FlowyEntity flowyEntity, EntityActionType actionType, Set<ResourceDiff> resourceDiffs);

    void save(FlowyEntity flowyEntity, EntityActionType actionType, Set<ResourceDiff> resourceDiffs, TransactionContext context);

    void generateSystem(FlowyEntity flowyEntity, EntityActionType actionType, TransactionContext context);

    void deleteSystem(long entityId);

    void updateSystem(FlowyEntity entity, EntityActionType actionType, TransactionContext context);

    /**
     * Must return a non-null list for a non-null entity name.
     */
    @NonNull
    List<String> getResourceNames(@NonNull String entityName);

}
