/*
 * Static metamodel for CacheFileEntity. It extends CreatableEntity_, so createdOn and id are
 * reachable through it too. Each string constant matches an entity field name, and the JPA
 * provider fills each volatile attribute. Renaming an entity field means changing both the
 * constant and the attribute here.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CacheFileEntity.class)
public abstract class CacheFileEntity_ extends CreatableEntity_ {

    public static final String PROCESS = "process";

    public static final String FILE = "file";

    public static final String NAME = "name";

    public static final String PROCESS_STEP_LOG_ID = "processStepLogId";

    public static final String CONTENT_TYPE = "contentType";

    public static volatile SingularAttribute<CacheFileEntity, ProcessEntity> process;

    /**
     * Typed as byte[], matching the entity's raw file content.
     */
    public static volatile SingularAttribute<CacheFileEntity, byte[]> file;

    public static volatile SingularAttribute<CacheFileEntity, String> name;

    public static volatile SingularAttribute<CacheFileEntity, Long> processStepLogId;

    public static volatile EntityType<CacheFileEntity> class_;

    public static volatile SingularAttribute<CacheFileEntity, String> contentType;

}
