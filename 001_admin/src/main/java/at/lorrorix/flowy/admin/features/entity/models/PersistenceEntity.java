/*
 * Mutable holder of a name, version and field comparison.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class PersistenceEntity {
    private String name;
    private PersistenceVersion version;
    private PersistenceFields fields;
}
