package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.processing.models.StepArguments;

/**
 * Executes one kind of step. getType returns the StepType that the executor handles.
 */
public interface StepExecutor<T extends StepProperties> {

  /**
   * @param stepArguments Arguments which contains step and all necessary data (additional metadata)
   *                      for the execution of step
   */
  void execute(StepArguments<T> stepArguments);

  /**
   * @return type of step to which StepExecutor belongs
   */
  StepType getType();

}
