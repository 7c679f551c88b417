/*
 * Backs the instance endpoints: a paged name search, the light list, and one instance with its
 * statistics. The paged path builds a page request, runs a JPA Specification through the
 * repository, maps each entity to an Instance and wraps the page in a PageResponse. The detail
 * path loads the entity first, then its statistics, and combines both into an InstanceFull.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.admin.features.instance_statistic.InstanceAdminStatisticRepository;
import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.instance.entities.InstanceEntity_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
final class InstanceService {
    private final InstanceAdminRepository instanceRepository;
    private final InstanceAdminStatisticRepository instanceStatisticRepository;
    private final PageRequestService pageRequestService;

    PageResponse<Instance> list(final SearchByNameRequest request) {
        // The shared PageRequestService gets the Instance view class along with the search
        // request.
        final var pageRequest = pageRequestService.getPageRequest(Instance.class, request);
        final var page =
                instanceRepository.findAll(listSpecification(request), pageRequest).map(Instance::new);
        return new PageResponse<>(page);
    }

    List<InstanceLite> liteList() {
        return instanceRepository.findAllLiteInstances();
    }

    InstanceFull findById(final long id) {
        // A missing id raises HttpNotFoundException; for example, id 7 gives "Instance #7 was not
        // found". Statistics are therefore only queried for existing instances.
        final var instanceEntity = instanceRepository.findById(id).orElseThrow(() -> new HttpNotFoundException("Instance #" + id + " was not found"));
        // The statistic lookup is keyed by the entity's name, not its numeric id.
        final var statistic = instanceStatisticRepository.listByInstanceId(instanceEntity.getName());
        return new InstanceFull(instanceEntity, statistic);
    }

    private Specification<InstanceEntity> listSpecification(final SearchByNameRequest request) {
        return (root, criteriaQuery, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();
            // Without a name every instance matches, since and() over no predicates is always
            // true.
            if (request.getName() != null) {
                // Case-insensitive substring match: the name "Node" becomes the pattern %node%
                // against the lowercased column. Any % or _ in the input also acts as a wildcard.
                predicates.add(
                        criteriaBuilder.like(
                                criteriaBuilder.lower(root.get(InstanceEntity_.name)),
                                "%" + request.getName().toLowerCase() + "%"));
            }
            return criteriaBuilder.and(predicates.toArray(new Predicate[] {}));
        };
    }
}
