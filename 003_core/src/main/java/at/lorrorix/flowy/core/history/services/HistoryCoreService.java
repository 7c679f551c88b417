/*
 * Records audit history rows for actions on resources. Each call builds a HistoryEntity with the
 * acting user, action, resource id, type and name, attaches a snapshot of the resource as a map,
 * and saves it through HistoryRepository. The overloads without a userId take the id from
 * AuthCoreService's current user and pass it to the matching overload that has one. A Resource is
 * first turned into a map by Jackson, while a map is stored as given. Every public method runs in
 * a transaction from the class-level annotation.
 */
package at.lorrorix.flowy.core.history.services;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.history.entities.HistoryEntity;
import at.lorrorix.flowy.core.history.enums.HistoryAction;
import at.lorrorix.flowy.core.history.repositories.HistoryRepository;
import at.lorrorix.flowy.core.models.Resource;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.services.AuthCoreService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class HistoryCoreService {
	private final AuthCoreService authService;
	private final HistoryRepository historyRepository;
	private final UserRepository userRepository;
	/**
	 * Used only to turn a Resource into a generic map, not to write JSON text.
	 */
	private final ObjectMapper objectMapper;

	public void save(final HistoryAction action, final Resource resource, final long resourceId,
	                 final ResourceType resourceType, final String resourceName) {
		save(action, resource, resourceId, resourceType, resourceName, authService.getCurrentUserId());
	}

	public void save(final HistoryAction action, final Map<String, Object> resource, final long resourceId,
	                 final ResourceType resourceType, final String resourceName) {
		save(action, resource, resourceId, resourceType, resourceName, authService.getCurrentUserId());
	}

	public void save(final HistoryAction action, final Resource resource, final long resourceId,
	                 final ResourceType resourceType, final String resourceName, final long userId) {
		final var historyEntity = createHistoryEntity(action, resourceId, resourceType, resourceName, userId);
		// The anonymous TypeReference carries the full generic type, so Jackson knows to build a
		// Map<String, Object> from the Resource's properties.
		historyEntity.setResource(objectMapper.convertValue(resource, new TypeReference<Map<String, Object>>() {
		}));
		historyRepository.save(historyEntity);
	}

	public void save(final HistoryAction action, final Map<String, Object> resource, final long resourceId,
	                 final ResourceType resourceType, final String resourceName, final long userId) {
		final var historyEntity = createHistoryEntity(action, resourceId, resourceType, resourceName, userId);
		historyEntity.setResource(resource);
		historyRepository.save(historyEntity);
	}

	private HistoryEntity createHistoryEntity(final HistoryAction action, final long resourceId,
	                                          final ResourceType resourceType,
	                                          final String resourceName, final long userId) {
		final var historyEntity = new HistoryEntity();
		// getReferenceById returns a reference for the id without loading the user, so building
		// the entity costs no extra query for the user row.
		historyEntity.setUser(userRepository.getReferenceById(userId));
		historyEntity.setAction(action);
		historyEntity.setResourceId(resourceId);
		historyEntity.setResourceType(resourceType);
		historyEntity.setResourceName(resourceName);
		return historyEntity;
	}
}
