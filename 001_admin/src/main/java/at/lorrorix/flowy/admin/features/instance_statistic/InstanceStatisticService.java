/*
 * Builds the paged query for aggregated instance statistics, limits it to instances that reported
 * within the last five minutes, and orders rows by instance id.
 */
package at.lorrorix.flowy.admin.features.instance_statistic;

import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.PageableRequest;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
final class InstanceStatisticService {
    private final InstanceAdminStatisticRepository instanceStatisticRepository;

    @NonNull
    PageResponse<AggregatedInstanceStatistic> list(@NonNull final PageableRequest request) {
        // The cutoff is 300 seconds before now. Page 1 becomes Spring page 0, and page 0 would
        // give -1, which PageRequest rejects.
        final Page<AggregatedInstanceStatistic> page = instanceStatisticRepository.list(
                OffsetDateTime.now().minusSeconds(300),
                PageRequest.of(
                        request.getPage() - 1,
                        request.getSize(),
                        Sort.by(Sort.Order.asc("instanceId"))
                )
        );
        return new PageResponse<>(page);
    }
}
