/*
 * Shared Spring Data base for entities with Long ids, adding JPA Specification queries;
 * @NoRepositoryBean stops Spring from creating a repository instance for this interface itself.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.BaseEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T extends BaseEntity> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {}
