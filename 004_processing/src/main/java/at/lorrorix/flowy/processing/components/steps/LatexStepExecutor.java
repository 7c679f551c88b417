/*
 * Turns a LaTeX step into a PDF. For the GENERATE action it fills the step's text template with
 * cached variables through LatexTemplateResolver, compiles the resulting TeX source with
 * PdfLatexWrapper, and stores the PDF bytes in StepsCache. Any other action leaves the cache
 * untouched.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.PdfLatexWrapper;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.LatexAction;
import at.lorrorix.flowy.core.models.steps.properties.latex.LatexStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GenerateFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public final class LatexStepExecutor implements StepExecutor<LatexStepProperties> {

  private final StepsCache stepsCache;
  private final LatexTemplateResolver latexTemplateResolver;
  private final PdfLatexWrapper pdflatexWrapper;

  @Override
  public void execute(StepArguments<LatexStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    if (properties.getAction() == LatexAction.GENERATE) {
      // The cast assumes a GENERATE action always carries GenerateFields; any other field type
      // fails here with a ClassCastException.
      var fields = (GenerateFields) properties.getFields();
      var eventId = stepArguments.getEventEntity().getId();

      var texContent =
          latexTemplateResolver.resolveAndProcessTemplate(
              eventId,
              fields.getTextTemplate(),
              fields.getVariables(),
              fields.getLocale());

      byte[] pdfBytes;

      pdfBytes = pdflatexWrapper.compileLatex(texContent);

      // The file is keyed by event id, step log id and target object, so each step run of the same
      // event gets its own entry.
      stepsCache.setFile(
          stepArguments.getEventEntity().getId(),
          stepArguments.getStepLogId(),
          properties.getTargetObject(),
          null,
          pdfBytes);
    }
  }

  @Override
  public StepType getType() {
    return StepType.LATEX;
  }
}
