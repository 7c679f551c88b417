/*
 * Per-process key-value storage with expiry. Lookups can ignore expired entries, a cleanup deletes
 * them, and a native upsert writes values keyed by process and key.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.StorageEntity;
import at.lorrorix.flowy.core.models.StorageValueWrapper;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface StorageRepository extends BaseRepository<StorageEntity> {

    /**
     * Returns the entry only while expireOn is later than the given time, so an expired row reads
     * as absent even before cleanUp removes it.
     */
    Optional<StorageEntity> findByKeyAndProcessIdAndExpireOnGreaterThan(
            final String key, final long processId, final OffsetDateTime time
    );

    /**
     * Deletes rows whose expiry lies before the database's current time; rows with a null expireOn
     * never compare as earlier and are kept.
     */
    @Transactional
    @Modifying
    @Query("delete from StorageEntity s where s.expireOn < current_timestamp")
    void cleanUp();

    /**
     * Reads the owning process id without loading the storage entity.
     */
    @Query("select s.process.id from StorageEntity s where s.id = ?1")
    Optional<Long> findProcessIdById(final long id);

    void deleteByProcessId(final long processId);

    /**
     * Finds the entry whether or not it has expired.
     */
    Optional<StorageEntity> findByKeyAndProcessId(final String key, final long processId);

    @Modifying
    @Query(value = """
            insert into storage (process_id, key, value_wrapper, expire_on, modified_on)
            values (:processId, :key, to_jsonb(:value), :expiredOn, current_timestamp)
            on conflict (process_id, key)
                do update set value_wrapper = to_jsonb(:value),
                              expire_on     = :expiredOn,
                              modified_on   = current_timestamp""",
            nativeQuery = true)
    void upsert(
            @Param("key") final String key, @Param("value") final StorageValueWrapper value,
            @Param("expiredOn") final OffsetDateTime expiredOn, @Param("processId") final long processId
    );
}
