/*
 * Runs an XSLT transformation for a workflow step. The XML document and the stylesheet are read as
 * strings from the per-event steps cache, and the stylesheet is applied with the JDK
 * TransformerFactory. The resulting text is written back into the cache under the step's target
 * key. A failure at any stage, whether reading the input, parsing either document or transforming,
 * is reported as one XsltProcessStepsException.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.XsltStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.XsltProcessStepsException;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class XsltStepExecutor implements StepExecutor<XsltStepProperties> {

  private final StepsCache stepsCache;

  @Override
  public StepType getType() {
    return StepType.XSLT;
  }

  @Override
  public void execute(final StepArguments<XsltStepProperties> stepArguments) {
    final XsltStepProperties properties = stepArguments.getStep().getProperties();
    // The step properties hold cache keys, not the documents themselves, so both values are looked
    // up under the current event id.
    final var xml =
        stepsCache.safeGet(
            stepArguments.getEventEntity().getId(), properties.getXml(), String.class);
    final var xslt =
        stepsCache.safeGet(
            stepArguments.getEventEntity().getId(), properties.getXslt(), String.class);
    try (final var xsltByteStream = new ByteArrayInputStream(xslt.getBytes());
        final var xmlByteStream = new ByteArrayInputStream(xml.getBytes());
        final var output = new StringWriter()) {
      final var xsltStream = new StreamSource(xsltByteStream);
      final var inputStream = new StreamSource(xmlByteStream);
      // A fresh factory is created on each call, so the restrictions set below apply only to this
      // one transformation.
      final var tf = TransformerFactory.newInstance();
      // restrict extension functions and block external DTDs, entities and stylesheets
      tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      tf.newTransformer(xsltStream).transform(inputStream, new StreamResult(output));
      // The output is stored as plain text under the target key, and it replaces any value already
      // held there.
      stepsCache.set(
          stepArguments.getEventEntity().getId(), properties.getTargetObject(), output.toString());
    } catch (final Exception e) {
      // Every exception type is caught here, so callers see the same message whatever stage
      // failed.
      throw new XsltProcessStepsException("Failed to transform");
    }
  }
}
