/*
 * Runs the QR workflow step by reading the step's action and handing its parameters, cast to the
 * matching type, to either generate or decode. generate takes text from the event's StepsCache and
 * encodes it with ZXing into a square PNG of the configured size. It stores the bytes as a file
 * under the step's target object. decode takes an image from the cache, given either as a
 * CacheFile or as raw bytes, decodes one QR code from it and stores the text under the target
 * object. Library failures are turned into this module's exceptions: ImageReadException,
 * InvalidImageException, QRDataTooBigException or QrCodeNotFoundException.
 */
package at.lorrorix.flowy.processing.steps.qr;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.QRAction;
import at.lorrorix.flowy.core.exceptions.CacheFileCastException;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.QRStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.qr.QRDecodeParameters;
import at.lorrorix.flowy.core.models.steps.properties.qr.QRGenerateParameters;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.exceptions.ImageReadException;
import at.lorrorix.flowy.processing.exceptions.InvalidImageException;
import at.lorrorix.flowy.processing.exceptions.ProcessStepsException;
import at.lorrorix.flowy.processing.exceptions.QRDataTooBigException;
import at.lorrorix.flowy.processing.exceptions.QrCodeNotFoundException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public final class QRStepExecutor implements StepExecutor<QRStepProperties> {

    private final StepsCache stepsCache;

    @Override
    @SneakyThrows
    public void execute(final StepArguments<QRStepProperties> stepArguments) {

        final var stepProperties = stepArguments.getStep().getProperties();

        final QRAction action = stepProperties.getAction();
        final var qrProperties = stepProperties.getParameters();

        switch (action) {
            // The cast depends on the parameters object matching the action. A mismatch fails with
            // ClassCastException before the cache is touched. A null action makes the switch throw
            // NullPointerException.
            case GENERATE -> generate(stepArguments, (QRGenerateParameters) qrProperties);
            case DECODE -> decode(stepArguments, (QRDecodeParameters) qrProperties);
            default -> throw new IllegalStateException("Unexpected QR action: " + action);
        }

    }

    private void generate(final StepArguments<QRStepProperties> stepArguments, final QRGenerateParameters parameters) throws ProcessStepsException, IOException {
        // The text to encode is looked up with safeGet in this event's cache, keyed by the event
        // id, and is expected to be a String.
        final String content = stepsCache.safeGet(stepArguments.getEventEntity().getId(), parameters.getContent(), String.class);
        final QRCodeWriter qrCodeWriter = new QRCodeWriter();
        final BitMatrix bitMatrix;
        try {
            // Width and height are both the configured size, so the image is square. If that size
            // is smaller than the code needs, QRCodeWriter returns the code at its minimum size
            // rather than failing.
            bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, parameters.getSize(), parameters.getSize(), getHints(parameters));
        } catch (final WriterException e) {
            // Any WriterException becomes QRDataTooBigException, including content too long for
            // the largest QR version at the chosen correction level. The original exception is not
            // attached.
            throw new QRDataTooBigException();
        }
        final BufferedImage image = MatrixToImageWriter.toBufferedImage(bitMatrix);
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        final byte[] imageBytes = outputStream.toByteArray();
        // The PNG bytes are stored as a file keyed by event id and step log id, under the target
        // object name from the step properties.
        stepsCache.setFile(stepArguments.getEventEntity().getId(), stepArguments.getStepLogId(), stepArguments.getStep().getProperties().getTargetObject(), null, imageBytes);
    }

    /**
     * The switch has no default, so it must cover all four levels. A null level throws
     * NullPointerException. For example, MEDIUM maps to M, which under the QR standard can restore
     * about 15% of damaged codewords, against 7% for L, 25% for Q and 30% for H.
     */
    private Map<EncodeHintType, Object> getHints(final QRGenerateParameters parameters) {
        // UTF-8 (announced in the code by an ECI segment) keeps every character of the text
        return Map.of(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name(), EncodeHintType.ERROR_CORRECTION,
                switch (parameters.getErrorCorrectionLevel()) {
                    case LOW -> ErrorCorrectionLevel.L;
                    case MEDIUM -> ErrorCorrectionLevel.M;
                    case QUARTILE -> ErrorCorrectionLevel.Q;
                    case HIGH -> ErrorCorrectionLevel.H;
                });
    }

    private void decode(final StepArguments<QRStepProperties> stepArguments, final QRDecodeParameters parameters) throws ProcessStepsException {
        final Long eventId = stepArguments.getEventEntity().getId();
        // get is called with Object.class, so both stored shapes of an image are accepted and told
        // apart below.
        final Object sourceFile = stepsCache.get(eventId, parameters.getSourceImage(), Object.class);
        final byte[] imageBytes;
        if (sourceFile instanceof final CacheFile cacheFile) {
            imageBytes = cacheFile.getFile();
        } else if (sourceFile instanceof final byte[] bytes) {
            imageBytes = bytes;
        } else {
            // This is reached for any other type and also for a missing value, because instanceof
            // is false for null.
            throw new CacheFileCastException(parameters.getSourceImage());
        }
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageBytes);
            final BufferedImage bufferedImage = ImageIO.read(byteArrayInputStream);
            // ImageIO.read returns null, rather than throwing, when no registered reader
            // recognises the bytes as an image.
            if (bufferedImage == null) {
                throw new InvalidImageException();
            }
            final BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(bufferedImage);
            // HybridBinarizer turns luminance into black and white using local thresholds, which
            // copes with uneven lighting across the photo.
            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            final QRCodeReader qrCodeReader = new QRCodeReader();
            // The decode call uses no hints and returns a single code. If none can be located it
            // throws NotFoundException.
            final Result result = qrCodeReader.decode(bitmap);
            // The decoded text is stored as a plain value with set, unlike generate, which stores
            // a file.
            stepsCache.set(eventId, stepArguments.getStep().getProperties().getTargetObject(), result.getText());
        } catch (final IOException e) {
            throw new ImageReadException();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            throw new QrCodeNotFoundException();
        }
    }

    @Override
    public StepType getType() {
        return StepType.QR;
    }
}
