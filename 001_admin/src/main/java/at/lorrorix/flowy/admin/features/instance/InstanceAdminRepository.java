/*
 * Instance repository for the admin side; besides the inherited BaseRepository operations it
 * projects instances into light records.
 */
package at.lorrorix.flowy.admin.features.instance;

import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface InstanceAdminRepository extends BaseRepository<InstanceEntity> {
    /**
     * The JPQL constructor expression builds each InstanceLite directly, without loading full
     * entities, and has no filter or paging.
     */
    @Query("select new at.lorrorix.flowy.admin.features.instance.InstanceLite(i.id, i.name, i.type) from InstanceEntity i")
    List<InstanceLite> findAllLiteInstances();
}
