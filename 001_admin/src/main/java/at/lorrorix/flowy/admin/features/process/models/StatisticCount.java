/*
 * Holds a total count beside separate counts for rest, cron, process sync, async and inline,
 * messaging and event handler.
 */
package at.lorrorix.flowy.admin.features.process.models;

public record StatisticCount(
    long count,
    long rest,
    long cron,
    long processSync,
    long processAsync,
    long processInline,
    long messaging,
    long eventHandler
) {
}
