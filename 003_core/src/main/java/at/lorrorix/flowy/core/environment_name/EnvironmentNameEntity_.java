/*
 * JPA static metamodel for EnvironmentNameEntity, which lets typed criteria queries refer to its
 * name attribute and inherits base attributes from BaseEntity_.
 */
package at.lorrorix.flowy.core.environment_name;

import at.lorrorix.flowy.core.entities.BaseEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EnvironmentNameEntity.class)
public abstract class EnvironmentNameEntity_ extends BaseEntity_ {

    public static final String NAME = "name";

    /**
     * These are static and volatile because the JPA provider assigns them at startup, and they
     * stay null until then.
     */
    public static volatile SingularAttribute<EnvironmentNameEntity, String> name;
    public static volatile EntityType<EnvironmentNameEntity> class_;

}
