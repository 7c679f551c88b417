/*
 * Collects resource relations of type T in a list, with a flag that callers set to mark a change.
 */
package at.lorrorix.flowy.core.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public final class ResourceRelationUpdates<T> {

	private final List<T> resourceRelations = new ArrayList<>();

	@Setter
	private boolean isUpdated = false;
}
