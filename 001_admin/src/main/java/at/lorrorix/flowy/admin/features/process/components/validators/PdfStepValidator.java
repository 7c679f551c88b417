/*
 * Spring component that checks the text template of a PDF step, but only when the step generates a
 * PDF. For any other action it reports no errors. For GENERATE it hands the template text and step
 * type to the shared template helper.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.PdfAction;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GenerateFields;
import at.lorrorix.flowy.core.models.steps.properties.pdf.PdfStepProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PdfStepValidator implements StepValidator<PdfStepProperties> {

  private final TemplateValidationHelper templateValidationHelper;

  @NonNull
  @Override
  public StepType getType() {
    return StepType.PDF;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final PdfStepProperties properties) {
    // Calling equals on the constant makes a null action safe: it compares unequal and yields an
    // empty list, as every non-GENERATE action does.
    if (!PdfAction.GENERATE.equals(properties.getAction())) {
      return new ArrayList<>();
    }
    // The cast requires a GENERATE step to carry GenerateFields; any other fields object throws
    // ClassCastException here.
    final var fields = (GenerateFields) properties.getFields();
    return templateValidationHelper.validate(
      fields.getTextTemplate(),
      getType()
    );
  }

}
