/*
 * Reports database usage by asking PostgreSQL for the current database's size. It then subtracts
 * that figure from the configured size limit to get the remaining space.
 */
package at.lorrorix.flowy.admin.features.database_statistic;

import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;

import jakarta.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
final class DatabaseStatisticService {

	private final EntityManager entityManager;
	private final FrontendGlobalSettingManager frontendGlobalSettingManager;

	DatabaseStatistic getDatabaseStatistic() {
		final var usedMemory = getUsedMemory();
		final var dbSize = frontendGlobalSettingManager.getValues().getDbSize();
		// A null limit yields null instead of a number; with a limit of 1000 and usage of 400, 600
		// remains.
		final var availableMemory = dbSize == null ? null : dbSize - usedMemory;

		return new DatabaseStatistic(usedMemory, availableMemory);
	}

	private long getUsedMemory() {
		final var query = "select pg_database_size(current_database())";

		// pg_database_size returns a bigint, which comes back as a Long and is unboxed here.
		return (long) entityManager.createNativeQuery(query).getSingleResult();
	}
}
