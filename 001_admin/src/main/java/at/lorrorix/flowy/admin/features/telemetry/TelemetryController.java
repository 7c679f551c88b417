/*
 * Answers HTTP GET requests under /telemetry in two parallel families, process and trigger, each
 * offering an overall, daily, monthly and yearly view. List routes return a PageResponse, and
 * routes ending in /count return a TelemetryCount summary. Every handler carries the same
 * SystemRoles check for TELEMETRY_ADMIN and binds its query parameters into a request object that
 * @Valid checks before the body runs. It then takes the user id from the authenticated principal
 * and hands both to the matching TelemetryService method with no further logic. The OpenAPI
 * security requirement names the X-Auth-Token scheme for documentation.
 */
package at.lorrorix.flowy.admin.features.telemetry;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.telemetry.models.ProcessTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.models.TelemetryCount;
import at.lorrorix.flowy.admin.features.telemetry.models.TriggerTelemetry;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryDailyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryMonthlyRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyCountRequest;
import at.lorrorix.flowy.admin.features.telemetry.requests.TelemetryYearlyRequest;
import at.lorrorix.flowy.admin.models.PageResponse;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static at.lorrorix.flowy.core.enums.SystemRole.TELEMETRY_ADMIN;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping("/telemetry")
@RequiredArgsConstructor
class TelemetryController {

    /**
     * Sole collaborator, injected through the Lombok-generated constructor; the controller holds
     * no per-request state.
     */
    private final TelemetryService telemetryService;

    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process")
    PageResponse<ProcessTelemetry> getTelemetryProcess(
        @Valid final TelemetryRequest request,
        @AuthenticationPrincipal final Long userId) {
        return telemetryService.process(request, userId);
    }

    /**
     * Daily list of process telemetry; the day in TelemetryDailyRequest scopes both the page and
     * its count inside the service.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/daily")
    PageResponse<ProcessTelemetry> getTelemetryProcessDaily(
        @Valid final TelemetryDailyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processDaily(request, userId);
    }

    /**
     * Monthly variant; the month from TelemetryMonthlyRequest scopes both the items and the total.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/monthly")
    PageResponse<ProcessTelemetry> getTelemetryProcessMonthly(
        @Valid final TelemetryMonthlyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processMonthly(request, userId);
    }

    /**
     * Yearly variant; the year scopes items and total in the same way.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/yearly")
    PageResponse<ProcessTelemetry> getTelemetryProcessYearly(
        @Valid final TelemetryYearlyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processYearly(request, userId);
    }

    /**
     * Trigger counterpart of /process, sharing TelemetryRequest but answered from the
     * trigger-typed repository inside the service.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger")
    PageResponse<TriggerTelemetry> getTelemetryTrigger(
        @Valid final TelemetryRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.trigger(request, userId);
    }

    /**
     * Daily trigger list, with the same request shape as /process/daily.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/daily")
    PageResponse<TriggerTelemetry> getTelemetryTriggerDaily(
        @Valid final TelemetryDailyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerDaily(request, userId);
    }

    /**
     * Monthly trigger list, mirroring /process/monthly with TriggerTelemetry rows.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/monthly")
    PageResponse<TriggerTelemetry> getTelemetryTriggerMonthly(
        @Valid final TelemetryMonthlyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerMonthly(request, userId);
    }

    /**
     * Yearly trigger list, mirroring /process/yearly.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/yearly")
    PageResponse<TriggerTelemetry> getTelemetryTriggerYearly(
        @Valid final TelemetryYearlyRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerYearly(request, userId);
    }

    /**
     * Returns one TelemetryCount rather than a page; it uses the separate TelemetryCountRequest
     * type, which the service passes whole to the repository.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/count")
    TelemetryCount getTelemetryProcessCount(
        @Valid final TelemetryCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processCount(request, userId);
    }

    /**
     * Daily count; only the request's day reaches the repository.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/daily/count")
    TelemetryCount getTelemetryProcessDailyCount(
        @Valid final TelemetryDailyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processDailyCount(request, userId);
    }

    /**
     * Monthly count; only the month is forwarded.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/monthly/count")
    TelemetryCount getTelemetryProcessMonthlyCount(
        @Valid final TelemetryMonthlyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processMonthlyCount(request, userId);
    }

    /**
     * Yearly count; only the year is forwarded.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/process/yearly/count")
    TelemetryCount getTelemetryProcessYearlyCount(
        @Valid final TelemetryYearlyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.processYearlyCount(request, userId);
    }

    /**
     * Trigger counterpart of /process/count, with the whole request forwarded.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/count")
    TelemetryCount getTelemetryTriggerCount(
        @Valid final TelemetryCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerCount(request, userId);
    }

    /**
     * This Java name matches the /trigger/daily handler. The two are overloads told apart by
     * parameter type, so each keeps its own route, and renaming either must leave both mappings
     * intact.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/daily/count")
    TelemetryCount getTelemetryTriggerDaily(
        @Valid final TelemetryDailyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerDailyCount(request, userId);
    }

    /**
     * Monthly trigger count; only the month is forwarded.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/monthly/count")
    TelemetryCount getTelemetryTriggerMonthlyCount(
        @Valid final TelemetryMonthlyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerMonthlyCount(request, userId);
    }

    /**
     * Yearly trigger count; only the year is forwarded.
     */
    @SystemRoles(roles = {TELEMETRY_ADMIN})
    @GetMapping("/trigger/yearly/count")
    TelemetryCount getTelemetryTriggerYearlyCount(
        @Valid final TelemetryYearlyCountRequest request,
        @AuthenticationPrincipal final Long userId
    ) {
        return telemetryService.triggerYearlyCount(request, userId);
    }
}
