/*
 * Exposes an HTTP GET endpoint that hands out a fresh captcha, returning its key and encoded image
 * through the service.
 */
package at.lorrorix.flowy.admin.features.captcha;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
final class CaptchaController {

	private final CaptchaService captchaService;

	@GetMapping("/captcha/create")
	CreateCaptcha captchaCreate() {
		return captchaService.createCaptcha();
	}
}
