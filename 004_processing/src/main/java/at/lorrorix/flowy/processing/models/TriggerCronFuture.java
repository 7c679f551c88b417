/*
 * Pairs a cached cron trigger with the Future of its scheduled task. Setters let either part be
 * replaced later.
 */
package at.lorrorix.flowy.processing.models;

import at.lorrorix.flowy.core.cache.models.TriggerCronCache;

import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class TriggerCronFuture {
    private TriggerCronCache triggerCron;
    private Future<?> future;
}
