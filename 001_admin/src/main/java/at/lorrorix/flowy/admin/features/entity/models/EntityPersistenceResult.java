/*
 * Collects statements and persistence entities; the LinkedHashSet keeps statements in insertion
 * order and drops exact duplicates.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

@Getter
public final class EntityPersistenceResult {
    private final Set<String> statements = new LinkedHashSet<>();
    private final List<PersistenceEntity> entities = new ArrayList<>();
}
