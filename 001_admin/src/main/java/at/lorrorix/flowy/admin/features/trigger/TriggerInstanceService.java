/*
 * Keeps the links between a trigger and its instance ids in step with a requested or imported set
 * of ids. Creating adds one link per id, updating diffs the requested set against the stored
 * links, and importing adds only pairs not yet stored; every public method runs in a transaction
 * from the class-level annotation.
 */
package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.core.entities.TriggerBase;
import at.lorrorix.flowy.core.entities.TriggerInstanceEntity;
import at.lorrorix.flowy.core.models.exports.TriggerExport;
import at.lorrorix.flowy.core.repositories.TriggerInstanceRepository;
import at.lorrorix.flowy.core.repositories.TriggerRepository;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class TriggerInstanceService {
  private final TriggerInstanceRepository triggerInstanceRepository;
  private final TriggerRepository triggerRepository;

  /**
   * The entity must already carry its id, since each link stores it; each saved link is also added
   * to the entity's instance list so the in-memory entity stays current. A null set adds nothing.
   */
  public void create(final Set<String> instanceIds, final TriggerBase entity) {
    Optional.ofNullable(instanceIds).ifPresent(
      ids -> ids.forEach(instanceId -> {
        final TriggerInstanceEntity triggerInstance = new TriggerInstanceEntity();
        triggerInstance.setInstanceId(instanceId);
        triggerInstance.setTriggerId(entity.getId());
        triggerInstanceRepository.save(triggerInstance);
        entity.getInstances().add(triggerInstance);
      })
    );
  }

  /**
   * Ids without a stored link are saved, matched ids are dropped from oldEntities, and what is
   * left is deleted. Example: stored {a, b}, requested {b, c} saves c, keeps b, deletes a; a null
   * set deletes all links.
   */
  public void update(final long triggerId, final Set<String> instanceIds) {
    final List<TriggerInstanceEntity> oldEntities =
      triggerInstanceRepository.findByTriggerId(triggerId);
    Optional.ofNullable(instanceIds).ifPresent(
      ids -> ids.forEach(instanceId -> {
        if (oldEntities.stream()
            .noneMatch(e -> e.getInstanceId().equals(instanceId))) {
          final TriggerInstanceEntity triggerInstance = new TriggerInstanceEntity();
          triggerInstance.setInstanceId(instanceId);
          triggerInstance.setTriggerId(triggerId);
          triggerInstanceRepository.save(triggerInstance);
        } else {
          oldEntities.removeIf(e -> e.getInstanceId().equals(instanceId));
        }
      })
    );
    triggerInstanceRepository.deleteAll(oldEntities);
  }

  public <R extends TriggerExport> void importResources(final List<R> resources) {
    resources.forEach(r -> Optional.ofNullable(r.getInstanceIds()).ifPresent(ids -> {
      ids.forEach(instanceId -> {
        final long triggerId = triggerRepository.findIdByName(r.getName());
        // Skipping stored pairs means running the same import again adds no duplicate links; links
        // are never removed here.
        if (!triggerInstanceRepository.existsByTriggerIdAndInstanceId(triggerId, instanceId)) {
          final TriggerInstanceEntity triggerInstance = new TriggerInstanceEntity();
          triggerInstance.setInstanceId(instanceId);
          triggerInstance.setTriggerId(triggerId);
          triggerInstanceRepository.save(triggerInstance);
        }
      });
    }));
  }
}
