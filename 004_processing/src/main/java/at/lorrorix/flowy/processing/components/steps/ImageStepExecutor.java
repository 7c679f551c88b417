/*
 * Performs one image action per call. It picks a handler by the step's action, reads the handler's
 * inputs from the steps cache for the event, and stores the result back into that cache under the
 * step's target object name. Rescale, crop and convert decode a cached file with ImageIO,
 * transform or re-encode it, and persist the bytes as a new cache file. Info returns a plain map
 * of dimensions and format, download fetches bytes over HTTP or HTTPS, and fromTemplate renders a
 * cached text template into an image. The numeric parameters of rescale and crop are scripts run
 * with the step's own engine or the inherited one.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.ImageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.image.ConvertImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.CropImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.FromTemplateImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.RescaleImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.SourceImageStepFields;
import at.lorrorix.flowy.processing.components.HtmlToImageGenerator;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.CacheFileService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class ImageStepExecutor implements StepExecutor<ImageStepProperties> {
	private final CacheFileService cacheFileService;
	private final StepsCache stepsCache;
	private final TextTemplateProcessor textTemplateProcessor;
	private final HtmlToImageGenerator htmlToImageGenerator;
	private final ScriptVariablesApplier scriptVariablesApplier;
	private final ScriptEngineFactory scriptEngineFactory;

	@Override
	public void execute(final StepArguments<ImageStepProperties> stepArguments) {
		final var properties = stepArguments.getStep().getProperties();

		// The switch expression has no default, so every action constant must be listed to
		// compile; info yields a Map while the other handlers yield a CacheFile.
		final var result = switch (properties.getAction()) {
			case CONVERT -> this.convert(stepArguments);
			case CROP -> this.crop(stepArguments);
			case RESCALE -> this.rescale(stepArguments);
			case INFO -> this.info(stepArguments);
			case DOWNLOAD -> this.download(stepArguments);
			case FROM_TEMPLATE -> this.fromTemplate(stepArguments);
		};

		// Storing the result under targetObject lets a later step of the same event use it by that
		// name, for example as the source of a crop.
		this.stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
	}

	@Override
	public StepType getType() {
		return StepType.IMAGE;
	}

	@SneakyThrows
	private CacheFile rescale(final StepArguments<ImageStepProperties> stepArguments) {
		final var scriptEngine = this.getScriptEngine(stepArguments);
		final var fields = (RescaleImageStepFields) stepArguments.getStep().getProperties().getFields();

		final var source = this.stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), fields.getSource());
		// The script results are cast to int, so they must evaluate to an Integer; a Double such
		// as 400.0 throws ClassCastException.
		final var width = (int) this.executeScript(stepArguments, fields.getWidth(), scriptEngine);
		final var height = (int) this.executeScript(stepArguments, fields.getHeight(), scriptEngine);

		try (final var inputStream = new ByteArrayInputStream(source.getFile()); final var outputStream = new ByteArrayOutputStream()) {

			final var bufferedImage = ImageIO.read(inputStream);
			// TYPE_INT_RGB has no alpha channel, so transparent source areas are drawn over the
			// canvas's initial black and lose their transparency before JPEG encoding.
			final var resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			final var graphics2D = resizedImage.createGraphics();
			graphics2D.drawImage(bufferedImage, 0, 0, width, height, null);
			graphics2D.dispose();
			ImageIO.write(resizedImage, "jpg", outputStream);

			return this.cacheFileService.createCacheFile(stepArguments.getStepLogId(), null, null, outputStream.toByteArray());
		}
	}

	/**
	 * Uses the first ImageIO reader that recognizes the bytes and reports the width, height and
	 * format name of image index 0. If no reader matches, the map comes back empty instead of
	 * raising an error.
	 */
	@SneakyThrows
	private Map<String, Object> info(final StepArguments<ImageStepProperties> stepArguments) {
		final var fields = (SourceImageStepFields) stepArguments.getStep().getProperties().getFields();
		final var source = this.stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), fields.getSource());

		try (final var inputStream = new ByteArrayInputStream(source.getFile()); final var imageInputStream = ImageIO.createImageInputStream(inputStream)) {
			final var imageReaders = ImageIO.getImageReaders(imageInputStream);
			final var info = new HashMap<String, Object>();

			if (imageReaders.hasNext()) {
				final var reader = imageReaders.next();
				reader.setInput(imageInputStream);
				info.put("width", reader.getWidth(0));
				info.put("height", reader.getHeight(0));
				info.put("format", reader.getFormatName());
				reader.dispose();
			}

			return info;
		}
	}

	@SneakyThrows
	private CacheFile convert(final StepArguments<ImageStepProperties> stepArguments) {
		final var fields = (ConvertImageStepFields) stepArguments.getStep().getProperties().getFields();
		final var cacheFile = this.stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), fields.getSource());

		try (final var inputStream = new ByteArrayInputStream(cacheFile.getFile()); final var outputStream = new ByteArrayOutputStream()) {

			final var bufferedImage = ImageIO.read(inputStream);
			// The format name passed to ImageIO is the type constant's name. A false return means
			// no writer matched and would otherwise leave an empty output, so it is raised as an
			// exception instead.
			if (!ImageIO.write(bufferedImage, fields.getType().name(), outputStream)) {
				throw new IllegalStateException("No image writer available for format: " + fields.getType().name());
			}

			return this.cacheFileService.createCacheFile(stepArguments.getStepLogId(), null, null, outputStream.toByteArray());
		}
	}

	@SneakyThrows
	private CacheFile download(final StepArguments<ImageStepProperties> stepArguments) {
		final var fields = (SourceImageStepFields) stepArguments.getStep().getProperties().getFields();
		final var source = this.stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getSource(), String.class);
		final var url = new URL(source);
		final var protocol = url.getProtocol();

		// Only http and https pass this check, so schemes such as file or ftp are rejected before
		// any connection is opened.
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IllegalArgumentException("Unsupported URL scheme: " + protocol);
		}

		try (final var outputStream = new ByteArrayOutputStream(); final var inputStream = url.openStream()) {
			final var buffer = new byte[4096];
			int bytesRead;

			// read returns -1 at end of stream and, with a non-empty buffer, never returns 0, so
			// the loop copies chunks of up to 4096 bytes until the end.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, bytesRead);
			}

			// The downloaded bytes are stored as they are, without checking that they decode as an
			// image.
			return this.cacheFileService.createCacheFile(stepArguments.getStepLogId(), null, null, outputStream.toByteArray());
		}
	}

	@SneakyThrows
	private CacheFile fromTemplate(final StepArguments<ImageStepProperties> stepArguments) {
		final var fields = (FromTemplateImageStepFields) stepArguments.getStep().getProperties().getFields();
		final var textTemplate = this.stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getTextTemplate(), String.class);

		final Map<String, Object> variables = new HashMap<>();
		if (fields.getVariables() != null) {
			// Every occurrence of "$." is removed from each key, so "$.name" becomes "name", and
			// each value is looked up in the steps cache, so the template receives cached data
			// rather than literal text.
			fields.getVariables().forEach((key, value) -> variables.put(key.replace("$.", ""), this.stepsCache.safeGet(stepArguments.getEventEntity().getId(), value, Object.class)));
		}

		// The template is filled using those variables and the field's locale, and the resulting
		// text is then rendered into image bytes of the requested type.
		final var content = this.textTemplateProcessor.process(textTemplate, variables, fields.getLocale());
		final var result = this.htmlToImageGenerator.generate(content, fields.getType());

		return this.cacheFileService.createCacheFile(stepArguments.getStepLogId(), null, null, result);
	}

	/**
	 * The crop rectangle comes from four scripts. For example, x=10, y=20, width=100 and height=50
	 * on a 640x480 image keep columns 10 to 109 and rows 20 to 69. A rectangle reaching outside
	 * the image makes getSubimage throw RasterFormatException.
	 */
	@SneakyThrows
	private CacheFile crop(final StepArguments<ImageStepProperties> stepArguments) {
		final var scriptEngine = this.getScriptEngine(stepArguments);
		final var fields = (CropImageStepFields) stepArguments.getStep().getProperties().getFields();
		final var width = (int) this.executeScript(stepArguments, fields.getWidth(), scriptEngine);
		final var height = (int) this.executeScript(stepArguments, fields.getHeight(), scriptEngine);
		final var positionX = (int) this.executeScript(stepArguments, fields.getPositionX(), scriptEngine);
		final var positionY = (int) this.executeScript(stepArguments, fields.getPositionY(), scriptEngine);

		final var cacheFile = this.stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), fields.getSource());

		try (final var inputStream = new ByteArrayInputStream(cacheFile.getFile()); final var outputStream = new ByteArrayOutputStream()) {
			final var bufferedImage = ImageIO.read(inputStream);
			final var croppedImage = bufferedImage.getSubimage(positionX, positionY, width, height);
			// A false return, meaning no writer accepted the image, becomes an exception instead
			// of an empty file.
			if (!ImageIO.write(croppedImage, "jpg", outputStream)) {
				throw new IllegalStateException("No image writer available for format: jpg");
			}

			return this.cacheFileService.createCacheFile(stepArguments.getStepLogId(), null, null, outputStream.toByteArray());
		}
	}

	private ScriptEngine getScriptEngine(final StepArguments<ImageStepProperties> stepArguments) {
		final var type = stepArguments.getStep().getProperties().getScriptEngine() == null ? stepArguments.getScriptEngine() : stepArguments.getStep().getProperties().getScriptEngine();
		return this.scriptEngineFactory.get(type);
	}

	private Object executeScript(final StepArguments<ImageStepProperties> stepArguments, final String script, final ScriptEngine scriptEngine) {
		// The cache is read again on each call, so crop reads it four times and rescale twice. The
		// variables are both substituted into the script text and passed to the engine.
		final var cacheVariables = this.stepsCache.get(stepArguments.getEventEntity().getId());
		final var preparedScript = this.scriptVariablesApplier.applyVariables(script, cacheVariables);

		final var scriptBody = ScriptBody.builder()
			.resultScript(preparedScript)
			.variables(cacheVariables)
			.build();
		return scriptEngine.execute(scriptBody);
	}
}
