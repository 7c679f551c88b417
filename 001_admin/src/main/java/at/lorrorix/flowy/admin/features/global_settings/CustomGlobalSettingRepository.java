/*
 * Lists global settings through a JPA Criteria query, adding a predicate only for each search
 * field that is set.
 */
package at.lorrorix.flowy.admin.features.global_settings;

import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSetting;
import at.lorrorix.flowy.admin.features.global_settings.requests.GlobalSettingSearchRequest;
import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.globalsettings.entities.GlobalSettingEntity;
import at.lorrorix.flowy.core.globalsettings.entities.GlobalSettingEntity_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
class CustomGlobalSettingRepository {
    private final EntityManager entityManager;

    List<GlobalSetting> find(GlobalSettingSearchRequest request) {
        var builder = entityManager.getCriteriaBuilder();
        var query = builder.createQuery(GlobalSetting.class);
        var table = query.from(GlobalSettingEntity.class);

        // Constructor expression: GlobalSetting needs a constructor taking id, type and modifiedOn
        // in this order, and the values column is not selected, so listed rows carry no setting
        // values.
        query.select(builder.construct(GlobalSetting.class,
                        table.get(BaseEntity_.id),
                        table.get(GlobalSettingEntity_.type),
                        table.get(GlobalSettingEntity_.modifiedOn)));

        var predicates = new ArrayList<Predicate>();

        // Type is the only filter; a null type adds no predicate.
        if (request.getType() != null) {
            predicates.add(builder.equal(table.get(GlobalSettingEntity_.type), request.getType()));
        }

        // With no predicates the where clause is skipped and every global setting row is returned.
        if (!predicates.isEmpty()) {
            query.where(predicates.toArray(new Predicate[0]));
        }

        return entityManager.createQuery(query).getResultList();
    }
}
