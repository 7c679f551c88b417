/*
 * REST endpoints under /user-setting that read and write the caller's own settings. Each handler
 * takes the user id from the authenticated principal, never from the request, and passes the call
 * straight to UserSettingService.
 */
package at.lorrorix.flowy.admin.features.user_setting;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@RestController
@RequestMapping("/user-setting")
@SecurityRequirement(name = "X-Auth-Token")
class UserSettingController {

    private final UserSettingService userSettingService;

    @GetMapping
    Map<String, Object> getAllUserSettings(@AuthenticationPrincipal final Long userId) {
        return userSettingService.findAll(userId);
    }

    /**
     * Returns a map holding at most the one requested key, or an empty map when that key is not
     * stored.
     */
    @GetMapping("/{key}")
    Map<String, Object> getUserSetting(@PathVariable final String key, @AuthenticationPrincipal final Long userId) {
        return userSettingService.filterByKey(userId, key);
    }

    /**
     * Merges the posted keys into the stored map rather than replacing it, so stored keys left out
     * of the body are kept.
     */
    @PostMapping
    void saveUserSettings(@Valid @RequestBody final UserSettingsRequest settings, @AuthenticationPrincipal final Long userId) {
        userSettingService.save(userId, settings.getSettings());
    }
}
