/*
 * Creates captchas, checks answers against them, and purges old ones, all backed by captcha rows
 * in the database. createCaptcha renders an image, stores the random key and the answer, and
 * returns the key with a Base64 JPEG. The key and answer are later passed to validateCaptcha.
 * validateCaptcha and cleanUp both compute their cutoff as now minus the configured captcha TTL,
 * so a row counts as live for exactly the span that cleanUp leaves in place.
 */
package at.lorrorix.flowy.admin.features.captcha;

import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.core.entities.CaptchaEntity;
import at.lorrorix.flowy.core.enums.ImageType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;

import cn.apiclub.captcha.Captcha;
import cn.apiclub.captcha.backgrounds.GradiatedBackgroundProducer;
import cn.apiclub.captcha.text.producer.DefaultTextProducer;
import cn.apiclub.captcha.text.renderer.DefaultWordRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class CaptchaService {

	private static final int CAPTCHA_IMAGE_WIDTH = 250;
	private static final int CAPTCHA_IMAGE_HEIGHT = 70;

	private final CaptchaRepository captchaRepository;
	private final AdminGlobalSettingManager globalSettingManager;

	@Transactional
	public void validateCaptcha(final String key, final String answer) {
		// Cutoff for live captchas; with a TTL of 300000 ms, only rows created within the last
		// five minutes can match.
		final var date = OffsetDateTime.now().minus(Duration.ofMillis(globalSettingManager.getValues().getCaptcha().getTtlInMSec()));
		// The row is removed when it matches, so a solved captcha passes only once.
		if (captchaRepository.deleteByKeyAndAnswerAndCreatedOnGreaterThan(key, answer, date) == 0) {
			throw new HttpBadRequestException("Invalid captcha answer");
		}
	}

	@Transactional
	public void cleanUp() {
		// Uses the same TTL cutoff as validation, so only rows that could no longer be answered
		// are removed.
		captchaRepository.cleanByDateLessThen(OffsetDateTime.now().minus(Duration.ofMillis(globalSettingManager.getValues().getCaptcha().getTtlInMSec())));
	}

	@Transactional
	public CreateCaptcha createCaptcha() {
		final var captcha = generateCaptcha();
		// A random UUID is the only value the client gets back to refer to the stored answer.
		final var key = UUID.randomUUID().toString();
		final var captchaEntity = new CaptchaEntity();
		captchaEntity.setKey(key);
		captchaEntity.setAnswer(captcha.getAnswer());

		// Only the key and answer are set here; the image is never stored.
		captchaRepository.save(captchaEntity);

		// The image is returned once and cannot be fetched again by key.
		return new CreateCaptcha(key, encodeImage(captcha.getImage()));
	}

	private Captcha generateCaptcha() {
		return new Captcha.Builder(CAPTCHA_IMAGE_WIDTH, CAPTCHA_IMAGE_HEIGHT)
				.addBackground(new GradiatedBackgroundProducer())
				.addText(new DefaultTextProducer(), new DefaultWordRenderer())
				.addNoise()
				.build();
	}

	@SneakyThrows
	private String encodeImage(final BufferedImage bufferedImage) {
		try (final var outputStream = new ByteArrayOutputStream()) {
			// ImageIO takes the format name from the enum constant's name.
			ImageIO.write(bufferedImage, ImageType.JPEG.name(), outputStream);
			// Standard Base64 of the JPEG bytes; any IOException escapes unchecked through
			// SneakyThrows.
			final var bytes = Base64.getEncoder().encode(outputStream.toByteArray());

			return new String(bytes);
		}
	}
}
