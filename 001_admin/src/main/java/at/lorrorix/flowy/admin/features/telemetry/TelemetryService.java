/*
 * Assembles telemetry answers for the controller from two repositories of the same
 * CustomDailyExecutionRepository type, one parameterised with ProcessTelemetry and one with
 * TriggerTelemetry. The process and trigger methods are therefore mirror images that differ only
 * in which repository they call. Each list method makes two separate calls, one fetching the rows
 * and one counting them, and wraps both with the request's page and size in a PageResponse. Each
 * count method returns the repository's TelemetryCount unchanged. The service keeps no state
 * beyond the two repository references, and the caller's user id goes into every repository call.
 */
package at.lorrorix.flowy.admin.features.telemetry;

import at.lorrorix.flowy.admin.features.telemetry.models.ProcessTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.models.TelemetryCount;
import at.lorrorix.flowy.admin.features.telemetry.models.TriggerTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.repositories.CustomDailyExecutionRepository;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyRequest;
import at.lorrorix.flowy.admin.models.PageResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
final class TelemetryService {

    /**
     * Spring selects each repository bean by its generic type argument, so a bean must exist for
     * both ProcessTelemetry and TriggerTelemetry or startup fails.
     */
    private final CustomDailyExecutionRepository<ProcessTelemetry> customProcessDailyExecutionRepository;
    private final CustomDailyExecutionRepository<TriggerTelemetry> customTriggerDailyExecutionRepository;

    /**
     * Overall view: unlike the period methods, the count call also receives the whole request
     * rather than one value taken from it.
     */
    PageResponse<ProcessTelemetry> process(final TelemetryRequest request, final long userId) {
        final var items = customProcessDailyExecutionRepository.telemetry(userId, request);
        final long count = customProcessDailyExecutionRepository.telemetryCount(userId, request);
        // PageResponse takes page and size straight from the request, together with the count and
        // the items from the two calls.
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * The row query gets the full request, but the count gets only the user and the day, so the
     * total does not depend on page or size.
     */
    PageResponse<ProcessTelemetry> processDaily(final TelemetryDailyRequest request, final long userId) {
        final List<ProcessTelemetry> items = customProcessDailyExecutionRepository.daily(userId, request);
        final long count = customProcessDailyExecutionRepository.dailyCount(userId, request.getDay());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Same two-call shape keyed by the month; the count sees only the month.
     */
    PageResponse<ProcessTelemetry> processMonthly(final TelemetryMonthlyRequest request, final long userId) {
        final List<ProcessTelemetry> items = customProcessDailyExecutionRepository.monthly(userId, request);
        final long count = customProcessDailyExecutionRepository.monthlyCount(userId, request.getMonth());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Same shape keyed by the year.
     */
    PageResponse<ProcessTelemetry> processYearly(final TelemetryYearlyRequest request, final long userId) {
        final List<ProcessTelemetry> items = customProcessDailyExecutionRepository.yearly(userId, request);
        final long count = customProcessDailyExecutionRepository.yearlyCount(userId, request.getYear());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Trigger mirror of process, using the trigger repository.
     */
    PageResponse<TriggerTelemetry> trigger(final TelemetryRequest request, final long userId) {
        final var items = customTriggerDailyExecutionRepository.telemetry(userId, request);
        final long count = customTriggerDailyExecutionRepository.telemetryCount(userId, request);
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Trigger mirror of processDaily; the count again receives nothing but the user and the day.
     */
    PageResponse<TriggerTelemetry> triggerDaily(final TelemetryDailyRequest request, final long userId) {
        final List<TriggerTelemetry> items = customTriggerDailyExecutionRepository.daily(userId, request);
        final long count = customTriggerDailyExecutionRepository.dailyCount(userId, request.getDay());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Trigger mirror of processMonthly.
     */
    PageResponse<TriggerTelemetry> triggerMonthly(final TelemetryMonthlyRequest request, final long userId) {
        final List<TriggerTelemetry> items = customTriggerDailyExecutionRepository.monthly(userId, request);
        final long count = customTriggerDailyExecutionRepository.monthlyCount(userId, request.getMonth());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * Trigger mirror of processYearly.
     */
    PageResponse<TriggerTelemetry> triggerYearly(final TelemetryYearlyRequest request, final long userId) {
        final List<TriggerTelemetry> items = customTriggerDailyExecutionRepository.yearly(userId, request);
        final long count = customTriggerDailyExecutionRepository.yearlyCount(userId, request.getYear());
        return new PageResponse<>(request.getPage(), request.getSize(), count, items);
    }

    /**
     * No paging here; the repository's TelemetryCount for the whole count request is returned as
     * is.
     */
    TelemetryCount processCount(final TelemetryCountRequest request, final long userId) {
        return customProcessDailyExecutionRepository.telemetryTotalCount(userId, request);
    }

    /**
     * Only the day reaches the repository.
     */
    TelemetryCount processDailyCount(final TelemetryDailyCountRequest request, final long userId) {
        return customProcessDailyExecutionRepository.dailyTotalCount(userId, request.getDay());
    }

    /**
     * Only the month reaches the repository.
     */
    TelemetryCount processMonthlyCount(final TelemetryMonthlyCountRequest request, final long userId) {
        return customProcessDailyExecutionRepository.monthlyTotalCount(userId, request.getMonth());
    }

    /**
     * Only the year reaches the repository.
     */
    TelemetryCount processYearlyCount(final TelemetryYearlyCountRequest request, final long userId) {
        return customProcessDailyExecutionRepository.yearlyTotalCount(userId, request.getYear());
    }

    /**
     * Trigger mirror of processCount.
     */
    TelemetryCount triggerCount(final TelemetryCountRequest request, final long userId) {
        return customTriggerDailyExecutionRepository.telemetryTotalCount(userId, request);
    }

    /**
     * Trigger mirror of processDailyCount.
     */
    TelemetryCount triggerDailyCount(final TelemetryDailyCountRequest request, final long userId) {
        return customTriggerDailyExecutionRepository.dailyTotalCount(userId, request.getDay());
    }

    /**
     * Trigger mirror of processMonthlyCount.
     */
    TelemetryCount triggerMonthlyCount(final TelemetryMonthlyCountRequest request, final long userId) {
        return customTriggerDailyExecutionRepository.monthlyTotalCount(userId, request.getMonth());
    }

    /**
     * Trigger mirror of processYearlyCount.
     */
    TelemetryCount triggerYearlyCount(final TelemetryYearlyCountRequest request, final long userId) {
        return customTriggerDailyExecutionRepository.yearlyTotalCount(userId, request.getYear());
    }
}
