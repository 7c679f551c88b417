/*
 * Internal job of type CLEAN_REST_TEMPLATES that delegates each run to the cleanup of the REST
 * template manager.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.components.RestTemplateManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RestTemplatesCleanUpInternalJob implements InternalJob {

    private final RestTemplateManager restTemplateManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CLEAN_REST_TEMPLATES;
    }

    @Override
    public void execute() {
        // Runs on the caller's thread, so any exception from cleanUp reaches the job runner.
        restTemplateManager.cleanUp();
    }

}
