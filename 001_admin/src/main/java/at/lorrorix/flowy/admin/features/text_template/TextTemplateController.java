/*
 * REST endpoints under /text-template for listing, reading, creating, updating and deleting text
 * templates, managing their translations, rendering them to PDF or HTML, setting their resource
 * roles and listing where they are used. Every handler is a thin pass-through: it binds and
 * validates the request, then hands it to TextTemplateService, or to ResourceRoleService for
 * roles. The controller keeps no state of its own. Access is declared per handler, either with
 * @ResourceRole, which takes a resource type and a VIEW or EDIT permission, or with @SystemRoles,
 * which names a system role. Handlers that need the caller get its id as a Long through
 * @AuthenticationPrincipal.
 */
package at.lorrorix.flowy.admin.features.text_template;

import static at.lorrorix.flowy.core.enums.PermissionType.EDIT;
import static at.lorrorix.flowy.core.enums.PermissionType.VIEW;
import static at.lorrorix.flowy.core.enums.SystemRole.TEMPLATE_CREATOR;
import static at.lorrorix.flowy.core.enums.SystemRole.TEMPLATE_DELETER;

import at.lorrorix.flowy.admin.annotations.ResourceRole;
import at.lorrorix.flowy.admin.annotations.SystemRoles;
import at.lorrorix.flowy.admin.features.resource.models.DeleteResourceResult;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceRolesRequest;
import at.lorrorix.flowy.admin.features.text_template.models.TextTemplate;
import at.lorrorix.flowy.admin.features.text_template.models.TextTemplateFull;
import at.lorrorix.flowy.admin.features.text_template.requests.CreateFileRequest;
import at.lorrorix.flowy.admin.features.text_template.requests.TemplateTranslationRequest;
import at.lorrorix.flowy.admin.features.text_template.requests.TextTemplateRequest;
import at.lorrorix.flowy.admin.features.text_template.requests.TextTemplateSearchRequest;
import at.lorrorix.flowy.admin.features.translation.TextTranslation;
import at.lorrorix.flowy.admin.models.PageResponse;
import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.admin.requests.DeleteForceRequest;
import at.lorrorix.flowy.admin.requests.PageableRequest;
import at.lorrorix.flowy.admin.requests.SearchByNameRequest;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "X-Auth-Token")
@RequestMapping(path = "/text-template")
@RequiredArgsConstructor
class TextTemplateController {

	/**
	 * Does all template and translation work, including the rendering behind the /pdf and /html
	 * endpoints.
	 */
	private final TextTemplateService textTemplateService;
	/**
	 * Used only by the roles endpoint, always with ResourceType.TEXT_TEMPLATE.
	 */
	private final ResourceRoleService resourceRoleService;

	/**
	 * There is no role annotation here. The caller's id is passed with the search request, so the
	 * service gets both the filters and the user.
	 */
	@GetMapping
	PageResponse<TextTemplate> getTextTemplates(
			@Valid final TextTemplateSearchRequest request,
			@AuthenticationPrincipal final Long userId) {
		return textTemplateService.list(userId, request);
	}

	/**
	 * The handler reads a single template by its path id and marks it for VIEW permission on the
	 * text template resource type.
	 */
	@GetMapping(path = "/{templateId}")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	TextTemplateFull getTextTemplateById(@PathVariable final long templateId) {
		return textTemplateService.findById(templateId);
	}

	/**
	 * Creation is gated by the TEMPLATE_CREATOR system role instead of a per-resource permission,
	 * because no template id exists yet.
	 */
	@PostMapping
	@SystemRoles(roles = TEMPLATE_CREATOR)
	TextTemplateFull createTextTemplate(@Valid @RequestBody final TextTemplateRequest request) {
		return textTemplateService.create(request);
	}

	/**
	 * The handler replaces a template's data with the validated body. The template id comes from
	 * the path, not the body.
	 */
	@PutMapping(path = "/{templateId}")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = EDIT)
	TextTemplateFull updateTextTemplate(
			@PathVariable final long templateId,
			@Valid @RequestBody final TextTemplateRequest request) {
		return textTemplateService.update(templateId, request);
	}

	@GetMapping(path = "/{templateId}/translation")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	PageResponse<TextTranslation> getTextTemplateTranslations(
			@PathVariable final long templateId,
			@Valid final SearchByNameRequest request) {
		return textTemplateService.findTranslations(templateId, request);
	}

	/**
	 * Adding a translation counts as an edit of the parent template, so it needs EDIT rather than
	 * a separate permission.
	 */
	@PostMapping(path = "/{templateId}/translation")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = EDIT)
	TextTranslation createTextTemplateTranslation(@PathVariable final long templateId,
			@Valid @RequestBody final TemplateTranslationRequest request) {
		return textTemplateService.createTranslation(templateId, request);
	}

	/**
	 * Both ids go to the service, which resolves the translation within the given template.
	 */
	@PutMapping(path = "/{templateId}/translation/{translationId}")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = EDIT)
	TextTranslation updateTextTemplateTranslation(
			@PathVariable final long templateId, @PathVariable final long translationId,
			@Valid @RequestBody final TemplateTranslationRequest request) {
		return textTemplateService.updateTranslation(templateId, translationId, request);
	}

	/**
	 * The handler returns void, so Spring answers with an empty 200 response once the service call
	 * returns without an exception.
	 */
	@DeleteMapping(path = "/{templateId}/translation/{translationId}")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = EDIT)
	void deleteTextTemplateTranslation(
			@PathVariable final long templateId, @PathVariable final long translationId) {
		textTemplateService.deleteTranslation(templateId, translationId);
	}

	/**
	 * The handler reads one translation of one template and needs only VIEW permission on the
	 * template.
	 */
	@GetMapping(path = "/{templateId}/translation/{translationId}")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	TextTranslation getTextTemplateTranslation(
			@PathVariable final long templateId, @PathVariable final long translationId) {
		return textTemplateService.findTranslation(templateId, translationId);
	}

	/**
	 * The PDF is rendered from the template body, variables and type sent in the request, not from
	 * a stored template. The raw bytes are returned with the application/pdf content type.
	 */
	@PostMapping(path = "/pdf")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	ResponseEntity<byte[]> createPdf(@Valid @RequestBody final CreateFileRequest request) {
		// The three request fields are passed to the service unchanged; the service does all the
		// rendering.
		final var pdf = textTemplateService.createPdf(request.getTemplateBody(), request.getVariables(), request.getType());
		return ResponseEntity
				.ok()
				.contentType(MediaType.APPLICATION_PDF)
				.body(pdf);
	}

	/**
	 * The handler mirrors createPdf but calls createHtml and labels the same byte[] body as
	 * text/html.
	 */
	@PostMapping(path = "/html")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	ResponseEntity<byte[]> createHtml(@Valid @RequestBody final CreateFileRequest request) {
		final var html = textTemplateService.createHtml(request.getTemplateBody(), request.getVariables(), request.getType());
		return ResponseEntity
				.ok()
				.contentType(MediaType.TEXT_HTML)
				.body(html);
	}

	@DeleteMapping(path = "/{templateId}")
	@SystemRoles(roles = TEMPLATE_DELETER)
	DeleteResourceResult deleteTextTemplate(@PathVariable final long templateId, final DeleteForceRequest request) {
		return textTemplateService.delete(templateId, request.getForce());
	}

	/**
	 * Unlike the other handlers, the path variable is named id. The whole role list from the body
	 * is passed to ResourceRoleService.update for this template.
	 */
	@PutMapping(path = "/{id}/roles")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = EDIT)
	void updateTextTemplateRoles(@PathVariable final long id, @Valid @RequestBody final ResourceRolesRequest resourceRolesRequest) {
		resourceRoleService.update(id, ResourceType.TEXT_TEMPLATE, resourceRolesRequest.getRoles());
	}

	/**
	 * The handler lists the processes and templates that reference this template, one page at a
	 * time. The caller's id goes to the service along with the paging parameters.
	 */
	@GetMapping(path = "/{templateId}/usages")
	@ResourceRole(resourceType = ResourceType.TEXT_TEMPLATE, permissionType = VIEW)
	PageResponse<Usage> getTextTemplateUsagesById(@PathVariable final long templateId,
			@AuthenticationPrincipal final Long userId,
			@Valid final PageableRequest request) {
		return textTemplateService.getTextTemplateUsagesById(templateId, userId, request);
	}
}
