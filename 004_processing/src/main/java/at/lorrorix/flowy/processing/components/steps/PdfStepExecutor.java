/*
 * Runs one PDF operation per step, chosen by the step's action, on data held in the per-event
 * StepsCache. Inputs are read from the cache under the current event's id, and each operation
 * writes one result under the step's target object. Byte results (a generated PDF, a page image, a
 * merged PDF) are stored with setFile and the step log id; the page count and extracted text are
 * stored with set. Each loaded PDDocument sits in try-with-resources, so it is closed even when
 * rendering, extraction or saving throws.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.PdfGenerator;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GenerateFields;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GetPageAsPicturesFields;
import at.lorrorix.flowy.core.models.steps.properties.pdf.MergeFields;
import at.lorrorix.flowy.core.models.steps.properties.pdf.PdfStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.pdf.SourceObjectFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class PdfStepExecutor implements StepExecutor<PdfStepProperties> {

    private final StepsCache stepsCache;
    private final PdfGenerator pdfGenerator;
    private final TextTemplateProcessor textTemplateProcessor;


    @Override
    public void execute(final StepArguments<PdfStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var action = properties.getAction();

        // A null action makes this switch throw NullPointerException; any action without a case
        // leaves the cache unchanged.
        switch (action) {
            case GENERATE -> generate(stepArguments, properties);
            case GET_PAGE_COUNT -> getPageCount(stepArguments.getEventEntity().getId(), properties);
            case GET_PAGE_AS_PICTURE -> getPageAsPictures(stepArguments, properties);
            case GET_TEXT -> getText(stepArguments.getEventEntity().getId(), properties);
            case MERGE -> merge(stepArguments, properties);
            default -> { /*do nothing*/ }
        }
    }


    @Override
    public StepType getType() {
        return StepType.PDF;
    }


    /**
     * Both the template and every variable value are cache paths resolved for this event, so the
     * step only names where the data lives; the rendered text is then turned into PDF bytes by the
     * generator.
     */
    private void generate(final StepArguments<PdfStepProperties> stepArguments, final PdfStepProperties properties) {
        final GenerateFields fields = properties.getFields();
        final String textTemplate = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getTextTemplate(), String.class);
        final Map<String, Object> variables = new HashMap<>();
        final var fieldVariables = fields.getVariables();

        // Without a variables map the template is still rendered, with an empty variable map.
        if (fieldVariables != null) {
            // The map key is the template variable name and the value is a cache path, so each
            // template variable receives whatever the cache holds at that path.
            fieldVariables.forEach((key, value) -> variables.put(key, stepsCache.safeGet(stepArguments.getEventEntity().getId(), value, Object.class)));
        }

        final String content = textTemplateProcessor.process(textTemplate, variables, fields.getLocale());
        stepsCache.setFile(
                stepArguments.getEventEntity().getId(),
                stepArguments.getStepLogId(),
                properties.getTargetObject(),
                null,
                pdfGenerator.generate(content)
        );
    }


    @SneakyThrows
    private void getPageCount(final long eventId, final PdfStepProperties properties) {
        final SourceObjectFields fields = properties.getFields();
        final CacheFile sourceObject = stepsCache.getCacheFile(eventId, fields.getSourceObject());

        try (final PDDocument document = Loader.loadPDF(sourceObject.getFile())) {
            stepsCache.set(eventId, properties.getTargetObject(), document.getNumberOfPages());
        }
    }


    @SneakyThrows
    private void getPageAsPictures(final StepArguments<PdfStepProperties> stepArguments, final PdfStepProperties properties) {
        final GetPageAsPicturesFields fields = properties.getFields();
        final CacheFile cacheFile = stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), fields.getSourceObject());
        final String pageNumberCacheValue = stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), fields.getPageNumber(), String.class);
        // The step gives a 1-based page number while PDFBox takes a 0-based index, so "3" renders
        // index 2, the third page; a non-numeric value throws NumberFormatException, passed on by
        // @SneakyThrows.
        final int pageNumber = Integer.parseInt(pageNumberCacheValue) - 1;

        try (final PDDocument document = Loader.loadPDF(cacheFile.getFile())) {
            final PDFRenderer pdfRenderer = new PDFRenderer(document);
            // The scale is also read from the cache as text and parsed as a float; PDFBox renders
            // at scale times its 72 DPI base, so 2 doubles the pixel size.
            final BufferedImage image = pdfRenderer.renderImage(
                    pageNumber,
                    Float.parseFloat(stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), fields.getScale(), String.class)));
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is encoded as JPEG into memory, and those bytes become the stored file.
            ImageIO.write(image, "jpg", baos);

            stepsCache.setFile(
                    stepArguments.getEventEntity().getId(),
                    stepArguments.getStepLogId(),
                    properties.getTargetObject(),
                    null,
                    baos.toByteArray()
            );
        }
    }


    @SneakyThrows
    private void getText(final long eventId, final PdfStepProperties properties) {
        final SourceObjectFields fields = properties.getFields();
        final CacheFile cacheFile = stepsCache.getCacheFile(eventId, fields.getSourceObject());

        try (final PDDocument document = Loader.loadPDF(cacheFile.getFile())) {
            // Extracts the text of every page into one string and stores it under the target
            // object.
            final PDFTextStripper textStripper = new PDFTextStripper();
            final String result = textStripper.getText(document);
            stepsCache.set(eventId, properties.getTargetObject(), result);
        }
    }


    @SneakyThrows
    private void merge(final StepArguments<PdfStepProperties> stepArguments, final PdfStepProperties properties) {
        final MergeFields fields = properties.getFields();
        final PDFMergerUtility mergerUtility = new PDFMergerUtility();
        final var outputStream = new ByteArrayOutputStream();

        try (final PDDocument destinationDocument = new PDDocument()) {
            // The source list is either given literally in the step properties or read from the
            // cache at the path the property names; each element is then used as the cache path of
            // one PDF file.
            final List<String> sourceObjects = fields.getSourceObjects() instanceof List list
                    ? list
                    : stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), fields.getSourceObjects().toString(), List.class);

            // Sources are appended in list order, and each one is closed as soon as it has been
            // appended; an empty list appends nothing.
            for (final String sourceObject : sourceObjects) {
                final CacheFile cacheFile = stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), sourceObject);
                try (final PDDocument sourceDoc = Loader.loadPDF(cacheFile.getFile())) {
                    mergerUtility.appendDocument(destinationDocument, sourceDoc);
                }
            }

            // The merged document is saved into memory while it is still open, because the try
            // block closes it afterwards.
            destinationDocument.save(outputStream);

            stepsCache.setFile(
                    stepArguments.getEventEntity().getId(),
                    stepArguments.getStepLogId(),
                    properties.getTargetObject(),
                    null,
                    outputStream.toByteArray()
            );
        }
    }
}
