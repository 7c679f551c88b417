/*
 * Static JPA metamodel for GlobalSettingEntity. It gives type-checked attribute references and
 * name constants for criteria queries on type, values and modification time.
 */
package at.lorrorix.flowy.core.globalsettings.entities;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.enums.GlobalSettingType;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.OffsetDateTime;
import java.util.Map;

@StaticMetamodel(GlobalSettingEntity.class)
public abstract class GlobalSettingEntity_ extends BaseEntity_ {

    /**
     * These strings must match the entity field names exactly, because the provider resolves
     * attributes by name.
     */
    public static final String MODIFIED_ON = "modifiedOn";
    public static final String VALUES = "values";
    public static final String TYPE = "type";

    /**
     * The JPA provider fills these volatile fields when the persistence unit starts, so they are
     * null before that.
     */
    public static volatile
        SingularAttribute<GlobalSettingEntity, OffsetDateTime> modifiedOn;
    public static volatile
        SingularAttribute<GlobalSettingEntity, Map<String, Object>> values;
    public static volatile
        SingularAttribute<GlobalSettingEntity, GlobalSettingType> type;
    public static volatile EntityType<GlobalSettingEntity> class_;

}
