/*
 * Spring component that validates an Outlook Calendar step by handing its credential name to the
 * shared credential helper. The helper also receives this validator's step type and the single
 * credential type it accepts. Its error list is returned unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Checks that an Outlook Calendar step names a credential of the MS_GRAPH_API type.
 */
@Component
@RequiredArgsConstructor
public class OutlookStepValidator implements StepValidator<OutlookCalendarStepProperties> {

  private final CredentialValidationHelper credentialValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    // The same value is passed to the helper in validate, so the helper gets this step type
    // together with the credential name.
    return StepType.OUTLOOK_CALENDAR;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final OutlookCalendarStepProperties properties) {
    // MS_GRAPH_API is the only credential type offered, and no other step property is checked
    // here.
    return credentialValidationHelper.validate(
      properties.getCredentialName(),
      getType(),
      ProcessCredentialType.MS_GRAPH_API
    );
  }

}
