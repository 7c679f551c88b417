/*
 * Sorts fields into four lists: entity fields, database fields, pairs that differ, and fields in
 * common. Each list starts empty and is filled in place through its getter.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public final class PersistenceFields {
    private final List<PersistenceFlowyEntityFieldWithName> entity = new ArrayList<>(); // entity fields
    private final List<PersistenceFlowyEntityFieldWithName> persistence = new ArrayList<>(); // db fields
    private final List<PersistenceDifferences> differences = new ArrayList<>();
    private final List<PersistenceFlowyEntityFieldWithName> common = new ArrayList<>(); // common fields
}
