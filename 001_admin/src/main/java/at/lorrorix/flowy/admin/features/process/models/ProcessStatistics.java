/*
 * Groups per-window counts for the last 15 minutes, the last 60 minutes, the last 24 hours and
 * today with a list of event status counts.
 */
package at.lorrorix.flowy.admin.features.process.models;

import at.lorrorix.flowy.admin.features.event.models.EventStatusCount;

import java.util.List;

public record ProcessStatistics(
    StatisticCount last15MinutesCount,
    StatisticCount last60MinutesCount,
    StatisticCount last24HoursCount,
    StatisticCount todayCount,
    List<EventStatusCount> eventStatuses
) {
}
