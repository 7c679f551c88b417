/*
 * Static JPA metamodel for LibraryEntity, populated by the persistence provider at startup. It
 * lets criteria queries reference library attributes with types, including a SetAttribute for
 * joining to resource roles even though the entity keeps that set private.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.LibraryType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LibraryEntity.class)
public abstract class LibraryEntity_ extends ResourceStatusEntity_ {

    /**
     * Each constant matches an entity field name and serves APIs that take attribute names as
     * strings.
     */
    public static final String ARTIFACT = "artifact";
    public static final String FILENAME = "filename";
    public static final String SIZE = "size";
    public static final String RESOURCE_ROLES = "resourceRoles";
    public static final String IS_GDPR_RELEVANT = "isGdprRelevant";
    public static final String TYPE = "type";

    public static volatile SingularAttribute<LibraryEntity, byte[]> artifact;
    public static volatile SingularAttribute<LibraryEntity, String> filename;
    public static volatile SingularAttribute<LibraryEntity, Long> size;
    public static volatile SetAttribute<LibraryEntity, ResourceRoleEntity> resourceRoles;
    public static volatile SingularAttribute<LibraryEntity, Boolean> isGdprRelevant;
    public static volatile SingularAttribute<LibraryEntity, LibraryType> type;
    public static volatile EntityType<LibraryEntity> class_;

}
