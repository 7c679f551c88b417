/*
 * Reads internal jobs for the admin API. list turns the request into a JPA specification plus a
 * page request from the shared page service, then maps each entity to the InternalJob view.
 * findById loads one job or fails with a not-found error.
 */
package at.lorrorix.flowy.admin.features.internal_job;

import at.lorrorix.flowy.admin.features.resource.services.PageRequestService;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.core.entities.InternalJobEntity;
import at.lorrorix.flowy.core.entities.InternalJobEntity_;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.repositories.InternalJobRepository;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
final class InternalJobService {
    private final InternalJobRepository internalJobRepository;
    private final PageRequestService pageRequestService;

    PageResponse<InternalJob> list(final InternalJobRequest request) {
        Page<InternalJobEntity> page = internalJobRepository.findAll(
                listSpecification(request),
                pageRequestService.getPageRequest(InternalJob.class, request)
        );

        // Mapping through page.map keeps the total count and paging data of the entity page.
        return new PageResponse<>(page.map(InternalJob::new));
    }

    InternalJob findById(final long id) {
        InternalJobEntity internalJobEntity = internalJobRepository.findById(id)
                .orElseThrow(() -> new HttpNotFoundException("Internal job #%s was not found".formatted(id)));

        return new InternalJob(internalJobEntity);
    }

    /**
     * Each non-null filter adds one predicate, and all predicates are joined with AND. With no
     * filters the empty conjunction matches every row.
     */
    private Specification<InternalJobEntity> listSpecification(final InternalJobRequest request) {
        return (Specification<InternalJobEntity>) (root, criteriaQuery, criteriaBuilder) -> {
            ArrayList<Predicate> predicates = new ArrayList<>();
            if (Objects.nonNull(request.getInstanceId())) {
                // Case-insensitive substring match: instanceId "AbC" becomes the pattern "%abc%"
                // against the lowercased column. A % or _ in the input still acts as a wildcard.
                predicates.add(criteriaBuilder.like(
                                criteriaBuilder.lower(root.get(InternalJobEntity_.INSTANCE_ID)),
                                "%" + request.getInstanceId().toLowerCase() + "%"
                        )
                );
            }

            if (Objects.nonNull(request.getType())) {
                predicates.add(criteriaBuilder.equal(
                                root.get(InternalJobEntity_.TYPE),
                                request.getType()
                        )
                );
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
