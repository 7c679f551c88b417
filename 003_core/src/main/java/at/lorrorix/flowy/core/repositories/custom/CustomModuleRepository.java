/*
 * Declares a rename of resource entries of one type inside module resource lists.
 */
package at.lorrorix.flowy.core.repositories.custom;

import at.lorrorix.flowy.core.enums.ResourceType;

public interface CustomModuleRepository {

	void updateResourceNames(String oldName, String newName, ResourceType type);

}
