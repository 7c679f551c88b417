/*
 * Renames entries inside the JSON resources array of module rows with one native update. Each
 * array element whose name and type both match gets its name replaced, and every other element is
 * kept as it is. Both names pass through escapeResourceName before being spliced into the SQL
 * text, and the type is inserted in its string form.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.components.SqlQueryManager;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.repositories.custom.CustomModuleRepository;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public final class CustomModuleRepositoryImpl implements CustomModuleRepository {

	private final EntityManager entityManager;
	private final SqlQueryManager sqlQueryManager;

	@Override
	public void updateResourceNames(@NonNull final String oldName, @NonNull final String newName,
			@NonNull final ResourceType type) {
		// Example: renaming a to c for type X turns
		// [{"name":"a","type":"X"},{"name":"b","type":"X"}] into
		// [{"name":"c","type":"X"},{"name":"b","type":"X"}]. The jsonpath filter limits the update
		// to rows that hold a match. It also leaves rows with an empty array untouched, since
		// jsonb_agg over zero elements would give null.
		String query = """
				update module
				set resources = (
				    select jsonb_agg(
				                   case
				                       when elem->>'name' = '%1$s' and elem->>'type' = '%3$s'
				                           then jsonb_set(elem, '{name}', '"%2$s"')
				                       else elem
				                       end
				           )
				    from jsonb_array_elements(resources) as elem
				)
				where jsonb_path_exists(resources, '$[*] ? (@.name == "%1$s" && @.type == "%3$s")')""".formatted(
				sqlQueryManager.escapeResourceName(oldName),
				sqlQueryManager.escapeResourceName(newName),
				type
				);
		// This runs as a bulk statement, so module entities already loaded in the persistence
		// context keep their old names until they are reloaded.
		entityManager.createNativeQuery(query).executeUpdate();
	}

}
