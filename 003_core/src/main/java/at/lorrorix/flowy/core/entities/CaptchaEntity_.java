/*
 * Static metamodel for CaptchaEntity, extending CreatableEntity_. The ANSWER and KEY strings and
 * the volatile attributes let queries filter by key or answer without literal names.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CaptchaEntity.class)
public abstract class CaptchaEntity_ extends CreatableEntity_ {

    public static final String ANSWER = "answer";

    public static final String KEY = "key";

    public static volatile SingularAttribute<CaptchaEntity, String> answer;

    public static volatile EntityType<CaptchaEntity> class_;

    public static volatile SingularAttribute<CaptchaEntity, String> key;

}
