/*
 * Deletes statistic rows created before a cutoff, either for one instance or for all instances.
 * Both queries modify data, so the caller must supply the transaction.
 */
package at.lorrorix.flowy.core.instance_statistic;

import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface InstanceStatisticRepository extends BaseRepository<InstanceStatisticEntity> {

    /**
     * Removes only the given instance's rows whose createdOn is strictly before the cutoff.
     */
    @Modifying
    @Query(
            """
            delete from InstanceStatisticEntity is
            where is.instanceId = ?1 and is.createdOn < ?2
            """
    )
    void cleanByInstanceIdAndDateLessThen(String instanceId, OffsetDateTime date);

    /**
     * Removes rows of every instance older than the cutoff, whatever their instance id.
     */
    @Modifying
    @Query(
            """
            delete from InstanceStatisticEntity is
            where is.createdOn < ?1
            """
    )
    void cleanByDateLessThen(OffsetDateTime date);
}
