/*
 * Admin-side history repository that detaches history rows from a user and deletes old rows in
 * bounded batches.
 */
package at.lorrorix.flowy.admin.features.history;

import at.lorrorix.flowy.core.history.entities.HistoryEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface HistoryAdminRepository extends BaseRepository<HistoryEntity> {

    /**
     * Clears the user reference on every history row of that user; the rows stay.
     */
    @Modifying
    @Query("update HistoryEntity set user = null where user.id = ?1")
    void unsetUserByUserId(long userId);

    /**
     * PostgreSQL DELETE has no LIMIT, so the inner select picks at most ?2 ids created at or
     * before ?1; the result is the number of rows deleted.
     */
    @Modifying
    @Query(
            value = """
    delete from history
    where id in (
        select id
        from history
        where created_on <= ?1
        limit ?2
    )""",
            nativeQuery = true
    )
    int deleteHistories(Date createdOn, int limit);
}
