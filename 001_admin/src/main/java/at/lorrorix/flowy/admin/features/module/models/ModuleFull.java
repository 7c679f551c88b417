/*
 * Detailed module view that lists resources as id, name and type triples. It is built either from
 * a ModuleEntity with role entities through BaseResource's constructor, or by copying an already
 * built FlowyModule.
 */
package at.lorrorix.flowy.admin.features.module.models;

import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.models.BaseResource;
import at.lorrorix.flowy.core.models.ModuleDescription;

import java.util.List;

import lombok.Getter;

@Getter
public final class ModuleFull extends BaseResource {

	private final List<ResourceIdName> resources;

	private final List<ModuleDescription> descriptions;
	
	private final String loadCredentialName;
	
	private final ModuleLoadDirection loadDirection;

	private final Long remoteId;

	/**
	 * Builds from the entity. A missing load credential gives a null loadCredentialName rather than
	 * an exception.
	 */
	public ModuleFull(final ModuleEntity entity, final List<ResourceIdName> resources,
					  final List<ResourceRoleEntity> resourceRoleEntities) {
		super(entity, resourceRoleEntities);
		this.resources = resources;
		this.descriptions = entity.getDescriptions();
		this.loadCredentialName = entity.getLoadCredentialName();
		this.loadDirection = entity.getLoadDirection();
		this.remoteId = entity.getRemoteId();
	}

	/**
	 * Copies values from FlowyModule instead of going back to the entity, assigning the inherited
	 * id, name, timestamps and roles directly after BaseResource's no-arg constructor. A field
	 * added to BaseResource must also be copied here, or it keeps its default value.
	 */
	public ModuleFull(final FlowyModule module, final List<ResourceIdName> resources) {
		this.id = module.getId();
		this.name = module.getName();
		this.createdOn = module.getCreatedOn();
		this.modifiedOn = module.getModifiedOn();
		this.roles = module.getRoles();
		this.resources = resources;
		this.descriptions = module.getDescriptions();
		this.loadCredentialName = module.getLoadCredentialName();
		this.loadDirection = module.getLoadDirection();
		this.remoteId = module.getRemoteId();
	}

}
