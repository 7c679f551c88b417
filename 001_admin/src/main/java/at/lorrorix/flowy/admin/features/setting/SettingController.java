/*
 * Serves settings under /setting. Each handler delegates to SettingService, except role
 * assignment, which goes to ResourceRoleService. Creation and update come in four variants, and
 * each one fixes the SettingType passed on and the payload type of the request body. Creation and
 * deletion are guarded by system roles. Reading one setting, editing, enabling, disabling and
 * changing its roles are guarded per setting through ResourceRole, with VIEW or EDIT permission on
 * ResourceType.SETTING. Where the service needs the caller, the id comes from the authentication
 * principal.
 */
package at.lorrorix.flowy.admin.features.setting;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.setting.models.Setting;
import at.lorrorix.flowy.admin.features.setting.requests.SettingRequest;
import at.lorrorix.flowy.admin.features.setting.requests.SettingSearchRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.models.FlowyId;
import at.lorrorix.flowy.core.models.settings.InstanceProcessingSetting;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name = "X-Auth-Token")
@RestController
@RequestMapping("/setting")
@RequiredArgsConstructor
class SettingController {

  private final SettingService settingService;
  private final ResourceRoleService resourceRoleService;

  /**
   * Listing carries no role annotation. The caller's id goes to the service together with the
   * validated search request.
   */
  @GetMapping
  PageResponse<Setting> getSettings(final @Valid SettingSearchRequest request, @AuthenticationPrincipal final Long userId) {
    return settingService.list(userId, request);
  }

  /**
   * Enabling is a GET request. It needs EDIT on the setting, passes the caller's id to the
   * service, and returns the setting's FlowyId.
   */
  @GetMapping("/{id}/enable")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  FlowyId enableSetting(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
    return settingService.enable(id, userId);
  }

  /**
   * This mirrors enableSetting, with the same EDIT requirement and return value.
   */
  @GetMapping("/{id}/disable")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  FlowyId disableSetting(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
    return settingService.disable(id, userId);
  }

  /**
   * VIEW permission on the setting is enough to read it.
   */
  @GetMapping("/{id}")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.VIEW)
  Setting getSettingById(@PathVariable final long id) {
    return settingService.findById(id);
  }

  /**
   * The body is read with its payload typed as InstanceProcessingSetting, so the JSON must map to
   * that class before validation and before the service stores it as INSTANCE_PROCESSING.
   */
  @PostMapping("/instance-processing")
  @SystemRoles(roles = SystemRole.SETTING_CREATOR)
  Setting createInstanceProcessingSetting(@Valid @RequestBody final SettingRequest<InstanceProcessingSetting> request) {
    return settingService.create(request, SettingType.INSTANCE_PROCESSING);
  }

  /**
   * An Object payload accepts any JSON value, such as an object, array, string or number.
   */
  @PostMapping("/instance-admin")
  @SystemRoles(roles = SystemRole.SETTING_CREATOR)
  Setting createInstanceAdminSetting(@Valid @RequestBody final SettingRequest<Object> request) {
    return settingService.create(request, SettingType.INSTANCE_ADMIN);
  }

  /**
   * Process and plugin settings both take a map payload and differ only in the SettingType passed
   * on.
   */
  @PostMapping("/process")
  @SystemRoles(roles = SystemRole.SETTING_CREATOR)
  Setting createProcessSetting(@Valid @RequestBody final SettingRequest<Map<String, Object>> request) {
    return settingService.create(request, SettingType.PROCESS);
  }

  @PostMapping("/plugin")
  @SystemRoles(roles = SystemRole.SETTING_CREATOR)
  Setting createPluginSetting(@Valid @RequestBody final SettingRequest<Map<String, Object>> request) {
    return settingService.create(request, SettingType.PLUGIN);
  }

  /**
   * Each update repeats the payload type of its matching create endpoint. The path segment chooses
   * the SettingType handed to the service along with the id.
   */
  @PutMapping("/instance-processing/{id}")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  Setting updateInstanceProcessingSetting(
      @PathVariable final long id,
      @Valid @RequestBody final SettingRequest<InstanceProcessingSetting> request
  ) {
    return settingService.update(id, request, SettingType.INSTANCE_PROCESSING);
  }

  @PutMapping("/instance-admin/{id}")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  Setting updateInstanceAdminSetting(@PathVariable final long id, @Valid @RequestBody final SettingRequest<Object> request) {
    return settingService.update(id, request, SettingType.INSTANCE_ADMIN);
  }

  @PutMapping("/process/{id}")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  Setting updateProcessSetting(@PathVariable final long id, @Valid @RequestBody final SettingRequest<Map<String, Object>> request) {
    return settingService.update(id, request, SettingType.PROCESS);
  }

  /**
   * Like the other updates, this one checks permission against ResourceType.SETTING.
   */
  @PutMapping("/plugin/{id}")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  Setting updatePluginSetting(@PathVariable final long id, @Valid @RequestBody final SettingRequest<Map<String, Object>> request) {
    return settingService.update(id, request, SettingType.PLUGIN);
  }

  /**
   * Deletion is guarded by the SETTING_DELETER system role, not a per-setting permission. Force is
   * bound from request parameters and handed to the service, which returns a DeleteResourceResult.
   */
  @DeleteMapping("/{id}")
  @SystemRoles(roles = SystemRole.SETTING_DELETER)
  DeleteResourceResult deleteSetting(@PathVariable final long id, final DeleteForceRequest request) {
    return settingService.delete(id, request.getForce());
  }

  /**
   * Passes the requested roles to ResourceRoleService.update for this id under
   * ResourceType.SETTING. Changing them needs EDIT permission on the setting, and the response has
   * no body.
   */
  @PutMapping("/{id}/roles")
  @ResourceRole(resourceType = ResourceType.SETTING, permissionType = PermissionType.EDIT)
  void updateSettingRoles(@PathVariable final long id, @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
    resourceRoleService.update(id, ResourceType.SETTING, resourceRolesRequest.getRoles());
  }

}
