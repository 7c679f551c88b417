/*
 * Holds the resources and users still linked to a role, reported when that role is deleted or
 * refused.
 */
package at.lorrorix.flowy.admin.features.role;

import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.ResourceIdNameProj;

import java.util.List;

record DeleteRoleResult(List<ResourceIdNameProj> relatedResources, List<IdNameProj> relatedUsers) { }
