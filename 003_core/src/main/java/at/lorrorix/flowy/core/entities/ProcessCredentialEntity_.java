/*
 * Static JPA metamodel for ProcessCredentialEntity, giving type-safe attribute handles and their
 * names for criteria queries. The persistence provider fills the volatile static fields when it
 * starts, so they are null before that; the string constants carry the same names and must stay
 * equal to the entity's field names.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.List;
import java.util.Map;

@StaticMetamodel(ProcessCredentialEntity.class)
public abstract class ProcessCredentialEntity_ extends ResourceStatusEntity_ {
  
	public static final String IS_SYSTEM = "isSystem";
	public static final String ADMIN_OPTIONS = "adminOptions";
	public static final String RESOURCE_ROLES = "resourceRoles";
	public static final String IS_GDPR_RELEVANT = "isGdprRelevant";
	public static final String VALUES = "values";
	public static final String TYPE = "type";
	public static final String ENCRYPTED_FIELDS = "encryptedFields";
	
	/**
	 * Volatile so that values the provider writes during startup are seen by every thread that
	 * reads them later.
	 */
	public static volatile SingularAttribute<ProcessCredentialEntity, Boolean> isSystem;
	public static volatile SingularAttribute<ProcessCredentialEntity, Map<String,Object>> adminOptions;
	/**
	 * Lets criteria queries join to the role rows even though the entity's own accessors for them
	 * are private.
	 */
	public static volatile SetAttribute<ProcessCredentialEntity, ResourceRoleEntity> resourceRoles;
	public static volatile SingularAttribute<ProcessCredentialEntity, Boolean> isGdprRelevant;
	public static volatile SingularAttribute<ProcessCredentialEntity, Map<String, Object>> values;
	public static volatile SingularAttribute<ProcessCredentialEntity, ProcessCredentialType> type;
	public static volatile SingularAttribute<ProcessCredentialEntity, List<CredentialFieldEncryptionStatus>> encryptedFields;
	public static volatile EntityType<ProcessCredentialEntity> class_;

}
