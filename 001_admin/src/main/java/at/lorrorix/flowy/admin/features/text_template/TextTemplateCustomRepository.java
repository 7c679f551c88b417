/*
 * Runs native PostgreSQL queries that find where a text template, given by its name, is
 * referenced. A reference is either a match in the steps JSON of a process or a <flowy-template>
 * tag in another text template's body. The two package-level methods each run a page query and a
 * matching count query and wrap both in a PageResponse. One method searches every row; the other
 * keeps only rows the user reaches through resource_role, role and user_role. Each page query must
 * keep the same filters as its count query, or the total will not match the items.
 */
package at.lorrorix.flowy.admin.features.text_template;

import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.PageableRequest;

import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.query.NativeQuery;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class TextTemplateCustomRepository {

	/**
	 * Injected JPA entity manager, used only to build native queries.
	 */
	private final EntityManager entityManager;

	/**
	 * The handler makes two separate database calls, one for the current page and one for the
	 * total. It passes page, size, total and items to PageResponse in that order.
	 */
	PageResponse<Usage> findUsagesByName(@NonNull final String name, final PageableRequest request) {
		final var items = findUsagesItemsByName(name, request);
		final var count = countUsagesItemsByName(name);
		return new PageResponse<>(request.getPage(), request.getSize(), count, items);
	}

	/**
	 * The handler works like findUsagesByName, but the user id restricts both queries to resources
	 * linked to the user's roles.
	 */
	PageResponse<Usage> findUsagesByNameAndUserId(@NonNull final String name, final long userId, final PageableRequest request) {
		final var items = findUsagesItemsByNameAndUserId(name, userId, request);
		final var count = countUsagesItemsByNameAndUserId(name, userId);
		return new PageResponse<>(request.getPage(), request.getSize(), count, items);
	}

	// the template name is bound as a parameter and passed to the json path as the variable $name
	private List<Usage> findUsagesItemsByName(@NonNull final String name, final PageableRequest request) {
		// Three JSON paths are searched at any depth: properties.fields.textTemplate,
		// properties.textTemplate and properties.bodyTemplate.textTemplate. A template body
		// matches when it holds <flowy-template>name</flowy-template>. After formatted, '<%1$s>'
		// becomes '<flowy-template>'.
		final var query =
				"""
						select p.id      as id,
						       p.name    as name,
						       'PROCESS' as type
						from process p
						where jsonb_path_exists(steps::jsonb, '$.**.properties.fields.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						   or jsonb_path_exists(steps::jsonb, '$.**.properties.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						   or jsonb_path_exists(steps::jsonb, '$.**.properties.bodyTemplate.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						union all
						select tt.id           as id,
						       tt.name         as name,
						       'TEXT_TEMPLATE' as type
						from text_template tt
						where strpos(body::text, '<%1$s>' || cast(:name as text) || '</%1$s>') > 0
						order by type, id
						"""
						.formatted("flowy-template");

		// The result class mapping turns each id, name and type row into a Usage object, so the
		// column aliases must match what Usage expects.
		final var nativeQuery = entityManager
				.createNativeQuery(query, Usage.class)
				.unwrap(NativeQuery.class);

		// The page is treated as 1-based. For example, page 3 with size 20 gives an offset of 40
		// and a limit of 20. The limit and offset apply to the whole union, so PROCESS rows come
		// before TEXT_TEMPLATE rows because of the order by type, id.
		return nativeQuery
				.setParameter("name", name)
				.setMaxResults(request.getSize())
				.setFirstResult((request.getPage() - 1) * request.getSize())
				.getResultStream()
				.toList();
	}

	/**
	 * The filters are the same as in findUsagesItemsByName without paging, so the total counts
	 * every match across both sources.
	 */
	private long countUsagesItemsByName(@NonNull final String name) {
		final var query =
				"""
						select sum(count) from (
						    select count(p.id) as count
						    from process p
						    where jsonb_path_exists(steps::jsonb, '$.**.properties.fields.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						       or jsonb_path_exists(steps::jsonb, '$.**.properties.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						       or jsonb_path_exists(steps::jsonb, '$.**.properties.bodyTemplate.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						    union all
						    select count(tt.id) as count
						    from text_template tt
						    where strpos(body::text, '<%1$s>' || cast(:name as text) || '</%1$s>') > 0
						) as count
						"""
						.formatted("flowy-template");

		// The outer sum adds two bigint counts, which PostgreSQL returns as numeric; JDBC maps
		// that to BigDecimal, hence the cast. The union always yields exactly two rows, so the sum
		// is 0 rather than null when nothing matches.
		return ((BigDecimal) entityManager.createNativeQuery(query)
				.setParameter("name", name)
				.getSingleResult()).longValue();
	}

	/**
	 * The joins through resource_role, role and user_role can produce the same resource once per
	 * shared role, so each branch uses select distinct. In this query %1$s is the user id and %2$s
	 * the tag name, which is the reverse of the single-argument queries; the indices must stay in
	 * step with the formatted arguments.
	 */
	private List<Usage> findUsagesItemsByNameAndUserId(@NonNull final String name, final long userId, final PageableRequest request) {
		final var query =
				"""
						select distinct p.id      as id,
						       p.name    as name,
						       'PROCESS' as type
						from process p
						    join resource_role rr on p.id = rr.resource_id and rr.resource_type = 'PROCESS'
						    join role r on r.id = rr.role_id
						    join user_role ur on r.id = ur.role_id
						where ur.user_id = %1$s
						    and (jsonb_path_exists(steps::jsonb, '$.**.properties.fields.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						    or jsonb_path_exists(steps::jsonb, '$.**.properties.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						    or jsonb_path_exists(steps::jsonb, '$.**.properties.bodyTemplate.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text))))
						union all
						select distinct tt.id           as id,
						       tt.name         as name,
						       'TEXT_TEMPLATE' as type
						from text_template tt
						    join resource_role rr on tt.id = rr.resource_id and rr.resource_type = 'TEXT_TEMPLATE'
						    join role r on r.id = rr.role_id
						    join user_role ur on r.id = ur.role_id
						where ur.user_id = %1$s
						    and strpos(body::text, '<%2$s>' || cast(:name as text) || '</%2$s>') > 0
						order by type, id
						"""
						.formatted(userId, "flowy-template");

		// The mapping is the same as in the unscoped query; only the SQL text differs.
		final var nativeQuery = entityManager
				.createNativeQuery(query, Usage.class)
				.unwrap(NativeQuery.class);

		// Paging works the same way here, with the offset computed as (page - 1) * size over the
		// deduplicated union.
		return nativeQuery
				.setParameter("name", name)
				.setMaxResults(request.getSize())
				.setFirstResult((request.getPage() - 1) * request.getSize())
				.getResultStream()
				.toList();
	}

	/**
	 * count(distinct ...) mirrors the select distinct of the page query. With a plain count, a
	 * resource reachable through two of the user's roles would be counted twice.
	 */
	private long countUsagesItemsByNameAndUserId(@NonNull final String name, final long userId) {
		final var query =
				"""
						select sum(count) from (
						    select count(distinct p.id) as count
						    from process p
						        join resource_role rr on p.id = rr.resource_id and rr.resource_type = 'PROCESS'
						        join role r on r.id = rr.role_id
						        join user_role ur on r.id = ur.role_id
						    where ur.user_id = %1$s
						        and (jsonb_path_exists(steps::jsonb, '$.**.properties.fields.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						        or jsonb_path_exists(steps::jsonb, '$.**.properties.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text)))
						        or jsonb_path_exists(steps::jsonb, '$.**.properties.bodyTemplate.textTemplate ? (@ == $name)', jsonb_build_object('name', cast(:name as text))))
						    union all
						    select count(distinct tt.id) as count
						    from text_template tt
						        join resource_role rr on tt.id = rr.resource_id and rr.resource_type = 'TEXT_TEMPLATE'
						        join role r on r.id = rr.role_id
						        join user_role ur on r.id = ur.role_id
						    where ur.user_id = %1$s
						        and strpos(body::text, '<%2$s>' || cast(:name as text) || '</%2$s>') > 0
						) as count
						"""
						.formatted(userId, "flowy-template");

		// As in the unscoped count, the numeric sum of two counts arrives as BigDecimal and is
		// never null.
		return ((BigDecimal) entityManager.createNativeQuery(query)
				.setParameter("name", name)
				.getSingleResult()).longValue();
	}

}
