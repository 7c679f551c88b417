/*
 * Runs nested steps as a try block with catch groups and optional finally steps. Each try step
 * goes through StepsExecutor together with a callback that says whether an exception matches any
 * catch group. When an exception comes back, its message is stored in the cache and the first
 * matching group's steps run. The remaining try steps are then skipped whether or not a group
 * matched, and the finally steps run once the loop ends.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.StepsExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.List;
import java.util.stream.Collectors;

import org.graalvm.polyglot.PolyglotException;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class TryCatchStepExecutor implements StepExecutor<TryCatchStepProperties> {
    private final StepsExecutor stepsExecutor;
    private final StepsCache stepsCache;

    public TryCatchStepExecutor(@Lazy final StepsExecutor stepsExecutor, final StepsCache stepsCache) {
        this.stepsExecutor = stepsExecutor;
        this.stepsCache = stepsCache;
    }

    @Override
    public void execute(final StepArguments<TryCatchStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // The label lets the inner catch-group loop leave this outer loop directly.
        trySteps: for (final var step : properties.getTrySteps().getSteps()) {
            final var exceptionOptional = stepsExecutor.executeStep(
                    new StepArguments<>(
                            stepArguments.getEventEntity(),
                            stepArguments.getScriptEngine(),
                            stepArguments.getChildEventId(),
                            step,
                            stepArguments.getHistoryProcessId(),
                            stepArguments.isProcessDebugLogEnabled()
                    ),
                    actualException -> {
                        // The exception names of all catch groups are merged into one list, which
                        // is rebuilt each time the callback is invoked.
                        final List<String> expectedExceptions = properties.getExceptionCatches().stream()
                                .flatMap(l -> l.getExceptions().stream())
                                .collect(Collectors.toList());

                        return checkException(actualException, expectedExceptions);
                    }
            );

            if (exceptionOptional.isPresent()) {
                // The message is stored before any catch step runs, so catch steps can read it
                // from the configured path.
                writeException(stepArguments, exceptionOptional.get());
                // Groups are tried in configured order and only the first match runs, even if
                // later groups also list the exception.
                for (final var exceptionCatch : properties.getExceptionCatches()) {
                    final boolean isEqual = checkException(exceptionOptional.get(), exceptionCatch.getExceptions());
                    if (isEqual) {
                        exceptionCatch.getSteps().forEach(
                                catchExceptionStep -> stepsExecutor.executeStep(
                                        new StepArguments<>(
                                                stepArguments.getEventEntity(),
                                                stepArguments.getScriptEngine(),
                                                stepArguments.getChildEventId(),
                                                catchExceptionStep,
                                                stepArguments.getHistoryProcessId(),
                                                stepArguments.isProcessDebugLogEnabled()
                                        )
                                )
                        );
                        // Leaves both loops, so the try steps after the failing one never run and
                        // control goes on to the finally steps.
                        break trySteps;
                    }
                }
                // no matching catch: stop executing the remaining try steps
                break;
            }
        }

        // Finally steps are optional; they run after normal completion as well as after a returned
        // exception, whether caught or not.
        if (properties.getFinallySteps() != null) {
            properties.getFinallySteps().getSteps()
                    .forEach(finallyStep -> stepsExecutor.executeStep(
                                    new StepArguments<>(
                                            stepArguments.getEventEntity(),
                                            stepArguments.getScriptEngine(),
                                            stepArguments.getChildEventId(),
                                            finallyStep, stepArguments.getHistoryProcessId(),
                                            stepArguments.isProcessDebugLogEnabled()
                                    )
                            )
                    );
        }
    }

    /**
     * An expected name matches if it equals the exception's simple class name or is a fully
     * qualified class the exception is an instance of. For a PolyglotException it matches if it
     * equals the root name of the first polyglot stack frame. Any entry equal to "exception", in
     * any case, matches everything. For an IllegalStateException, "IllegalStateException",
     * "java.lang.RuntimeException" and "Exception" match, but "RuntimeException" does not, because
     * Class.forName needs a qualified name.
     */
    private boolean checkException(final Exception actualException, final List<String> expectedExceptions) {
        return expectedExceptions.stream().anyMatch(
                e -> {
                    if (actualException.getClass().getSimpleName().equals(e)) {
                        return true;
                    }

                    if (actualException instanceof final PolyglotException polyglotException) {
                        final var stackFrameIterator = polyglotException.getPolyglotStackTrace().iterator();

                        if (stackFrameIterator.hasNext()) {
                            // For a polyglot exception with at least one frame, this answer is
                            // final and the class lookup below is skipped.
                            return stackFrameIterator.next().getRootName().equals(e);
                        }
                    }

                    try {
                        if (!Class.forName(e).isInstance(actualException)) {
                            return false;
                        }
                    } catch (ClassNotFoundException exc) {
                        return false;
                    }

                    return true;
                }
        ) || expectedExceptions.stream().anyMatch(expectedException -> "exception".equalsIgnoreCase(expectedException));
    }

    private void writeException(final StepArguments<TryCatchStepProperties> stepArguments, final Exception exception) {
        // The exception-message property is a cache path; when it is null the message is not
        // stored.
        final var path = stepArguments.getStep().getProperties().getExceptionMessage();

        if (path == null) {
            return;
        }

        stepsCache.set(stepArguments.getEventEntity().getId(), path, exception.getMessage());
    }

    @Override
    public StepType getType() {
        return StepType.TRY_CATCH;
    }

}
