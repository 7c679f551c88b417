/*
 * JPA static metamodel for BaseEntity. ID names the attribute, and the provider fills the volatile
 * fields at startup so that criteria queries can refer to id with its type checked.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ {

    public static final String ID = "id";

    public static volatile SingularAttribute<BaseEntity, Long> id;

    public static volatile MappedSuperclassType<BaseEntity> class_;

}
