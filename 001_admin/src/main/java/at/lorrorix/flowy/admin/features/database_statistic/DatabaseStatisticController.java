/*
 * Authenticated GET endpoint reporting how much database space is used and how much remains.
 */
package at.lorrorix.flowy.admin.features.database_statistic;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
@AllArgsConstructor
final class DatabaseStatisticController {

	private final DatabaseStatisticService databaseStatisticService;

	/**
	 * availableMemory is null in the response when no database size limit is configured.
	 */
	@GetMapping("/database-statistic")
	DatabaseStatistic getDatabaseStatistic() {
		return databaseStatisticService.getDatabaseStatistic();
	}
}
