/*
 * Maps module operations under /module: create, update, list, read, export, file-based validation
 * and import, a Swagger document, delete and role updates. Each handler passes its inputs straight
 * to one service and returns that service's result unchanged. Handlers carry either a system-role
 * annotation (MODULE_CREATOR for create, validate and import; MODULE_DELETER for delete) or a
 * resource-permission annotation for MODULE: VIEW for reads, EDIT for changes. Listing carries
 * neither and instead hands the authenticated user id to the service.
 */
package at.lorrorix.flowy.admin.features.module.controllers;

import static at.lorrorix.flowy.core.enums.PermissionType.EDIT;
import static at.lorrorix.flowy.core.enums.PermissionType.VIEW;
import static at.lorrorix.flowy.core.enums.ResourceType.MODULE;
import static at.lorrorix.flowy.core.enums.SystemRole.MODULE_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.MODULE_DELETER;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.module.models.FlowyModule;
import at.lorrorix.flowy.admin.features.module.models.ModuleExportResult;
import at.lorrorix.flowy.admin.features.module.models.ModuleFull;
import at.lorrorix.flowy.admin.features.module.requests.ModuleRequest;
import at.lorrorix.flowy.admin.features.module.services.ModuleExportImportService;
import at.lorrorix.flowy.admin.features.module.services.ModuleService;
import at.lorrorix.flowy.admin.features.module.services.ModuleSwaggerService;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * This class enables the configuration and flow of incoming REST-requests related to module resources.
 */
@RestController
@RequestMapping("/module")
@RequiredArgsConstructor
@SecurityRequirement(name = "X-Auth-Token")
public class ModuleController {
  
  /**
   * Final fields are injected through the Lombok-generated constructor.
   */
  private final ModuleService moduleService;
  private final ModuleExportImportService moduleExportImportService;
  private final ModuleSwaggerService moduleSwaggerService;
  private final ResourceRoleService resourceRoleService;

  @PostMapping
  @SystemRoles(roles = MODULE_CREATOR)
  public ModuleFull createModule(@Valid @RequestBody final ModuleRequest request) {
    return moduleService.create(request);
  }

  /**
   * Requires EDIT on the module named by the path id, and that same id is passed to the service
   * together with the validated body.
   */
  @PutMapping("/{id}")
  @ResourceRole(resourceType = MODULE, permissionType = EDIT)
  public ModuleFull updateModule(@PathVariable final long id,
                                 @Valid @RequestBody final ModuleRequest request) {
    return moduleService.update(id, request);
  }

  /**
   * Unlike the per-id endpoints, this handler has no permission annotation. The query parameters
   * bind into SearchByNameRequest, and the caller's id from the security principal goes to the
   * service with them, which returns one page.
   */
  @GetMapping
  public PageResponse<FlowyModule> getModules(@Valid final SearchByNameRequest request,
                                              @AuthenticationPrincipal final Long userId) {
    return moduleService.list(userId, request);
  }

  @GetMapping("/{id}")
  @ResourceRole(resourceType = MODULE, permissionType = VIEW)
  public ModuleFull getModuleById(@PathVariable final long id) {
    return moduleService.findById(id);
  }

  /**
   * Export needs only VIEW, not EDIT. The result holds the exported module content plus the ids of
   * resources that were not exported.
   */
  @GetMapping("/{id}/export")
  @ResourceRole(resourceType = MODULE, permissionType = VIEW)
  public ModuleExportResult export(@PathVariable final long id, @AuthenticationPrincipal final Long userId) {
    return moduleExportImportService.export(userId, id);
  }

  /**
   * Takes the same multipart part named file as importModule and returns a list of per-resource
   * results from the service's validate method.
   */
  @PostMapping(value = "/validate", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @SystemRoles(roles = MODULE_CREATOR)
  public List<ResourceImportResult> validate(@Parameter(description = "JSON file with resources to import. Please follow ModuleImport model",
                                                        example = "{}",
                                                        required = true) @RequestParam("file") final MultipartFile multipartFile,
                                             @AuthenticationPrincipal final Long userId) {
    return moduleExportImportService.validate(userId, multipartFile);
  }

  /**
   * Like createModule, this is guarded by the creator system role rather than a per-resource
   * permission.
   */
  @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  @SystemRoles(roles = MODULE_CREATOR)
  public List<ResourceImportResult> importModule(@Parameter(description = "JSON file with resources to import. Please follow ModuleImport model",
                                                            example = "{}",
                                                            required = true) @RequestParam("file") final MultipartFile multipartFile,
                                                 @AuthenticationPrincipal final Long userId) {
    return moduleExportImportService.importModule(userId, multipartFile);
  }

  /**
   * The document is returned as a plain String, so Spring writes it as is instead of serialising
   * an object.
   */
  @GetMapping("/{id}/swagger")
  @ResourceRole(resourceType = MODULE, permissionType = VIEW)
  public String swagger(@PathVariable final long id) {
    return moduleSwaggerService.swagger(id);
  }

  @DeleteMapping("/{id}")
  @SystemRoles(roles = MODULE_DELETER)
  public DeleteResourceResult deleteModule(@PathVariable final long id, final DeleteForceRequest request) {
    return moduleService.delete(id, request.getForce());
  }

  /**
   * Skips ModuleService and writes the roles through the shared ResourceRoleService, tagged with
   * resource type MODULE. The method returns void, so a successful call sends no body.
   */
  @PutMapping("/{id}/roles")
  @ResourceRole(resourceType = MODULE, permissionType = EDIT)
  public void updateModuleRoles(@PathVariable final long id,
                                @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
    resourceRoleService.update(id, MODULE, resourceRolesRequest.getRoles());
  }

}
