/*
 * Serves the /global-setting endpoints: listing settings, reading one by id, reading a small
 * subset of the FRONTEND setting, and replacing the values of the ADMIN, PROCESSING and FRONTEND
 * settings. Each handler only delegates to GlobalSettingService. The update handlers take the
 * setting type from the path and bind the body to that type's values class, so the service
 * receives already-typed values.
 */
package at.lorrorix.flowy.admin.features.global_settings;

import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.global_settings.models.AdminGlobalSettingValues;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSetting;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSettingBasic;
import at.lorrorix.flowy.admin.features.global_settings.models.GlobalSettingFull;
import at.lorrorix.flowy.admin.features.global_settings.requests.GlobalSettingRequest;
import at.lorrorix.flowy.admin.features.global_settings.requests.GlobalSettingSearchRequest;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.globalsettings.models.FrontendGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.models.ProcessingGlobalSettingValues;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
@RestController
@RequestMapping("/global-setting")
class GlobalSettingController {
    private final GlobalSettingService globalSettingService;

    @GetMapping
    @SystemRoles(roles = SystemRole.GLOBAL_SETTING)
    List<GlobalSetting> getGlobalSettings(GlobalSettingSearchRequest request) {
        return globalSettingService.list(request);
    }

    /**
     * The only endpoint in this controller without a SystemRoles annotation.
     */
    @GetMapping("/basic")
    GlobalSettingBasic getGlobalSettingBasic() {
        return globalSettingService.getBasic();
    }

    /**
     * Spring prefers the literal /basic pattern over this template, so /basic never reaches this
     * handler; a non-numeric id fails conversion to long before the service is called.
     */
    @GetMapping("/{id}")
    @SystemRoles(roles = SystemRole.GLOBAL_SETTING)
    GlobalSettingFull getGlobalSettingById(@PathVariable long id) {
        return globalSettingService.findById(id);
    }

    @PutMapping("/admin")
    @SystemRoles(roles = SystemRole.GLOBAL_SETTING)
    GlobalSettingFull updateAdminGlobalSetting(@Valid @RequestBody GlobalSettingRequest<AdminGlobalSettingValues> request) {
        return globalSettingService.update(GlobalSettingType.ADMIN, request);
    }

    @PutMapping("/processing")
    @SystemRoles(roles = SystemRole.GLOBAL_SETTING)
    GlobalSettingFull updateProcessingGlobalSetting(@Valid @RequestBody GlobalSettingRequest<ProcessingGlobalSettingValues> request) {
        return globalSettingService.update(GlobalSettingType.PROCESSING, request);
    }

    @PutMapping("/frontend")
    @SystemRoles(roles = SystemRole.GLOBAL_SETTING)
    GlobalSettingFull updateFrontendGlobalSetting(@Valid @RequestBody GlobalSettingRequest<FrontendGlobalSettingValues> request) {
        return globalSettingService.update(GlobalSettingType.FRONTEND, request);
    }
}
