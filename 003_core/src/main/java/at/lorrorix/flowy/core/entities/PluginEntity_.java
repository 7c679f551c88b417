/*
 * Static JPA metamodel for PluginEntity, filled by the persistence provider at startup. Criteria
 * queries use it to reference plugin attributes with type checks and to join to resource roles
 * despite the entity's private accessors.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;

@StaticMetamodel(PluginEntity.class)
public abstract class PluginEntity_ extends ResourceStatusEntity_ {

    /**
     * Each constant equals an entity field name for APIs that take attribute names as strings, so
     * renaming a field requires changing its constant too.
     */
    public static final String FILENAME = "filename";
    public static final String SIZE = "size";
    public static final String RESOURCE_ROLES = "resourceRoles";
    public static final String JAR = "jar";
    public static final String CLASS_NAME = "className";
    public static final String ACTIONS = "actions";

    public static volatile SingularAttribute<PluginEntity, String> filename;
    public static volatile SingularAttribute<PluginEntity, Integer> size;
    public static volatile SetAttribute<PluginEntity, ResourceRoleEntity> resourceRoles;
    public static volatile SingularAttribute<PluginEntity, byte[]> jar;
    public static volatile SingularAttribute<PluginEntity, String> className;
    public static volatile EntityType<PluginEntity> class_;
    public static volatile SingularAttribute<PluginEntity, List<String>> actions;

}
