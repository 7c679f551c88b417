/*
 * Contract for telemetry queries scoped to one process id, generic over the Telemetry subtype it
 * returns. Each range kind (free request, day, month, year) has a list query, a long count and a
 * TelemetryCount total.
 */
package at.lorrorix.flowy.admin.features.telemetry.repositories;

import at.lorrorix.flowy.admin.features.telemetry.models.Telemetry;
import at.lorrorix.flowy.admin.features.telemetry.models.TelemetryCount;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyRequest;

import java.time.LocalDate;
import java.util.List;

public interface CustomDailyExecutionRepository<T extends Telemetry> {

    List<T> telemetry(final long processId,
                      final TelemetryRequest telemetryRequest);

    List<T> daily(final long processId,
                  final TelemetryDailyRequest dailyRequest);

    List<T> monthly(final long processId,
                    final TelemetryMonthlyRequest monthlyRequest);

    List<T> yearly(final long processId,
                   final TelemetryYearlyRequest yearlyRequest);

    long telemetryCount(final long processId, final TelemetryRequest telemetryRequest);

    long dailyCount(final long processId, final LocalDate date);

    /**
     * Unlike dailyCount, month and year arrive as plain Strings, so no type check guards their
     * format.
     */
    long monthlyCount(final long processId, final String date);

    long yearlyCount(final long processId, final String date);

    /**
     * Returns a TelemetryCount holder rather than a bare long, and takes a TelemetryCountRequest
     * instead of the TelemetryRequest used by telemetry and telemetryCount.
     */
    TelemetryCount telemetryTotalCount(final long processId, final TelemetryCountRequest countRequest);

    TelemetryCount dailyTotalCount(final long processId, final LocalDate date);

    TelemetryCount monthlyTotalCount(final long processId, final String date);

    TelemetryCount yearlyTotalCount(final long processId, final String date);
}
