/*
 * Fetches the translations for one template in the requested language, widened to
 * template-independent entries and to the default language. The rows are sorted so the most
 * specific ones come last. A null locale narrows the language filter to the default language
 * alone. Ordering uses boolean case expressions sorted descending, so rows where the case is true
 * sort before rows where it is false.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.BaseEntity_;
import at.lorrorix.flowy.core.entities.TextTranslationEntity;
import at.lorrorix.flowy.core.entities.TextTranslationEntity_;
import at.lorrorix.flowy.core.repositories.custom.CustomTextTranslationRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CustomTextTranslationRepositoryImpl implements CustomTextTranslationRepository {

	private final EntityManager entityManager;

	@Override
	public List<TextTranslationEntity> findBy(final long templateId, final String locale, final String defaultLocale) {
		var builder = entityManager.getCriteriaBuilder();
		var criteriaQuery = builder.createQuery(TextTranslationEntity.class);
		var root = criteriaQuery.from(TextTranslationEntity.class);

		// SELECT
		criteriaQuery.select(root);

		// WHERE
		var predicates = new ArrayList<Predicate>();
		// Rows with no template are global translations and stay eligible next to the template's
		// own rows.
		predicates.add(
				builder.or(
						builder.equal(root.get(TextTranslationEntity_.template).get(BaseEntity_.id), templateId),
						builder.isNull(root.get(TextTranslationEntity_.template).get(BaseEntity_.id))));

		// When locale equals defaultLocale, both alternatives are the same test and only one
		// language remains.
		if (Objects.nonNull(locale)) {
			predicates.add(
					builder.or(
							builder.equal(root.get(TextTranslationEntity_.language), locale),
							builder.equal(root.get(TextTranslationEntity_.language), defaultLocale)));
		} else {
			predicates.add(builder.equal(root.get(TextTranslationEntity_.language), defaultLocale));
		}

		criteriaQuery.where(predicates.toArray(new Predicate[0]));

		// ORDER BY
		var orders = new ArrayList<Order>();
		// Global rows sort before template-specific ones.
		orders.add(
				builder.desc(builder.selectCase()
						.when(builder.isNull(root.get(TextTranslationEntity_.template).get(BaseEntity_.id)), true)
						.otherwise(false)));
		// Within each group, default-language rows come before requested-locale rows. Example with
		// template 5, locale de and default en: global en, global de, template 5 en, template 5
		// de.
		if (Objects.nonNull(locale)) {
			orders.add(
					builder.desc(builder.selectCase()
							.when(builder.equal(root.get(TextTranslationEntity_.language), defaultLocale), true)
							.otherwise(false)));
			orders.add(
					builder.desc(builder.selectCase()
							.when(builder.equal(root.get(TextTranslationEntity_.language), locale), true)
							.otherwise(false)));
		}

		criteriaQuery.orderBy(orders.toArray(new Order[0]));

		return entityManager.createQuery(criteriaQuery).getResultList();
	}

}
