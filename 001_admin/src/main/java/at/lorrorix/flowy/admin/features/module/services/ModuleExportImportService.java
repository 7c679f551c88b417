/*
 * Exports the resources a module references into one bundle, and imports such a bundle back.
 * Export turns the module's stored resource names into ids, grouped per type. It asks each type's
 * service to export them and merges what those services report as exported and not exported.
 * Import reads an uploaded JSON file and validates the whole bundle: bean constraints first, then
 * the module version, then per-type checks that also see the other types in the bundle. Only if no
 * result shows a missing permission, missing required resources or conflicts does each type's list
 * go to its service, together with the user's non-system roles. Spring runs each public method in
 * a transaction, so the writes of one import commit or roll back together.
 */
package at.lorrorix.flowy.admin.features.module.services;

import at.lorrorix.flowy.admin.features.entity.services.EntityService;
import at.lorrorix.flowy.admin.features.global_settings.AdminGlobalSettingManager;
import at.lorrorix.flowy.admin.features.library.LibraryService;
import at.lorrorix.flowy.admin.features.module.models.ModuleExportResult;
import at.lorrorix.flowy.admin.features.module.models.ModuleImport;
import at.lorrorix.flowy.admin.features.plugin.PluginService;
import at.lorrorix.flowy.admin.features.process.ProcessService;
import at.lorrorix.flowy.admin.features.process_credential.ProcessCredentialService;
import at.lorrorix.flowy.admin.features.resource.services.LegacyResourceService;
import at.lorrorix.flowy.core.models.exports.ResourcesExport;
import at.lorrorix.flowy.admin.features.setting.SettingService;
import at.lorrorix.flowy.admin.features.static_resource.StaticResourceService;
import at.lorrorix.flowy.admin.features.text_template.TextTemplateService;
import at.lorrorix.flowy.admin.features.translation.TranslationService;
import at.lorrorix.flowy.admin.features.trigger.cron.TriggerCronService;
import at.lorrorix.flowy.admin.features.trigger.event_handler.TriggerEventHandlerService;
import at.lorrorix.flowy.admin.features.trigger.messaging.TriggerMessagingService;
import at.lorrorix.flowy.admin.features.trigger.rest.TriggerRestService;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleService;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.enums.MediaType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.ResourceId;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
@RequiredArgsConstructor
public class ModuleExportImportService {

    /**
     * Supplies the module version that an imported bundle must match exactly.
     */
    private final AdminGlobalSettingManager globalSettingManager;
    private final ObjectMapper objectMapper;
    private final ModuleRepository moduleRepository;
    private final RoleRepository roleRepository;
    private final ProcessService processService;
    private final ProcessCredentialService processCredentialService;
    private final TriggerCronService triggerCronService;
    private final TriggerRestService triggerRestService;
    private final TextTemplateService textTemplateService;
    private final TranslationService translationService;
    private final ModuleService moduleService;
    private final SettingService settingService;
    private final ValidationRuleService validationRuleService;
    private final PluginService pluginService;
    private final LibraryService libraryService;
    private final TriggerMessagingService triggerMessagingService;
    private final TriggerEventHandlerService triggerEventHandlerService;
    private final EntityService entityService;
    private final StaticResourceService staticResourceService;
    /**
     * Checks the bean constraints of the whole parsed ModuleImport before any per-type check runs.
     */
    private final Validator validator;
    /**
     * Used only by export, to map a module's stored type and name pair to the id of the stored
     * resource.
     */
    private final LegacyResourceService legacyResourceService;

    /**
     * Reads only; it throws not-found when no module has this id. Each service receives the userId
     * with its ids and splits them into exported and not exported. The result carries the module's
     * own name, version and descriptions along with both parts.
     */
    public ModuleExportResult export(final long userId, final long id) {
        final var moduleEntity = moduleRepository.findById(id).orElseThrow(() -> new HttpNotFoundException(ResourceType.MODULE, id));

        // The module holds names; they are resolved to ids and grouped per resource type into
        // sets, so a duplicate reference is exported once and a name with no row is left out. A
        // type the module has no resources of gives null here, not an empty set, and that null
        // goes straight to the service.
        final var moduleResources = moduleEntity
            .getResources()
            .stream()
            .collect(
                Collectors.groupingBy(
                    ResourceName::getType,
                    Collectors.flatMapping(r -> legacyResourceService.findByName(r.getType(), r.getName()).map(ResourceEntity::getId).stream(),
                        Collectors.toSet())
                )
            );

        final var processCredentialsResult = processCredentialService.export(
            userId,
            moduleResources.get(ResourceType.PROCESS_CREDENTIAL)
        );
        final var entitiesResult = entityService.export(userId, moduleResources.get(ResourceType.ENTITY));
        final var validationRuleResult = validationRuleService.export(userId, moduleResources.get(ResourceType.VALIDATION_RULE));
        final var textTranslationsResult = translationService.export(userId, moduleResources.get(ResourceType.GLOBAL_TRANSLATION));
        final var textTemplatesResult = textTemplateService.export(userId, moduleResources.get(ResourceType.TEXT_TEMPLATE));
        final var settingResult = settingService.export(userId, moduleResources.get(ResourceType.SETTING));
        final var pluginsResult = pluginService.export(userId, moduleResources.get(ResourceType.PLUGIN));
        final var librariesResult = libraryService.export(userId, moduleResources.get(ResourceType.LIBRARY));
        final var processesResult = processService.export(userId, moduleResources.get(ResourceType.PROCESS));
        final var triggerRestsResult = triggerRestService.export(userId, moduleResources.get(ResourceType.TRIGGER_REST));
        final var triggerCronsResult = triggerCronService.export(userId, moduleResources.get(ResourceType.TRIGGER_CRON));
        final var messagingTriggersResult = triggerMessagingService.export(userId, moduleResources.get(ResourceType.TRIGGER_MESSAGING));
        final var eventHandlerTriggersResult = triggerEventHandlerService.export(
            userId,
            moduleResources.get(ResourceType.TRIGGER_EVENT_HANDLER)
        );
        final var modulesResult = moduleService.export(userId, moduleResources.get(ResourceType.MODULE));
        final var staticResources = staticResourceService.export(userId, moduleResources.get(ResourceType.STATIC_RESOURCE));

        // The constructor is positional, so the argument order here must follow its parameter
        // order, from processes first to static resources last; swapping two lists of the same
        // type would still compile but misfile them.
        final var resourcesExport = new ResourcesExport(
            processesResult.getExported(),
            processCredentialsResult.getExported(),
            triggerCronsResult.getExported(),
            validationRuleResult.getExported(),
            triggerRestsResult.getExported(),
            textTemplatesResult.getExported(),
            textTranslationsResult.getExported(),
            modulesResult.getExported(),
            settingResult.getExported(),
            pluginsResult.getExported(),
            librariesResult.getExported(),
            messagingTriggersResult.getExported(),
            eventHandlerTriggersResult.getExported(),
            // Admin manages no MCP triggers, so a module exports none.
            new ArrayList<>(),
            entitiesResult.getExported(),
            staticResources.getExported()
        );

        // The list starts as a copy of the processes list and then gets the other types appended
        // in a fixed order; duplicates across types are kept, and there is no MCP list to add.
        final var notExported = new ArrayList<ResourceId>(processesResult.getNotExported());
        notExported.addAll(processCredentialsResult.getNotExported());
        notExported.addAll(triggerCronsResult.getNotExported());
        notExported.addAll(validationRuleResult.getNotExported());
        notExported.addAll(triggerRestsResult.getNotExported());
        notExported.addAll(textTemplatesResult.getNotExported());
        notExported.addAll(textTranslationsResult.getNotExported());
        notExported.addAll(modulesResult.getNotExported());
        notExported.addAll(settingResult.getNotExported());
        notExported.addAll(pluginsResult.getNotExported());
        notExported.addAll(librariesResult.getNotExported());
        notExported.addAll(messagingTriggersResult.getNotExported());
        notExported.addAll(eventHandlerTriggersResult.getNotExported());
        notExported.addAll(entitiesResult.getNotExported());
        notExported.addAll(staticResources.getNotExported());

        // Name, version and descriptions come from the module row itself, not from the exported
        // modules list, which holds modules nested in this one.
        return new ModuleExportResult(
            moduleEntity.getName(),
            moduleEntity.getVersion(),
            moduleEntity.getDescriptions(),
            resourcesExport,
            notExported
        );
    }

    /**
     * Dry run on an upload: it parses the file and runs the full check without writing. Format,
     * constraint and version problems are thrown as bad requests, while per-resource findings come
     * back in the list.
     */
    public List<ResourceImportResult> validate(final long userId, final MultipartFile multipartFile) {
        return validate(userId, readResourcesExport(multipartFile));
    }

    /**
     * Parses the upload the same way as validate, then imports the parsed bundle.
     */
    public List<ResourceImportResult> importModule(final long userId, final MultipartFile multipartFile) {
        return importModule(userId, readResourcesExport(multipartFile));
    }

    /**
     * Validation runs first and the whole import is refused if any single result fails. For
     * example, one conflicting setting among ten valid processes stops all eleven, and the bad
     * request carries every result so the caller can see them all.
     */
    public List<ResourceImportResult> importModule(final long userId, final ModuleImport moduleImport) {
        final var resourcesImports = validate(userId, moduleImport);

        if (
            resourcesImports
                .stream()
                .anyMatch(resourceImport ->
                    resourceImport.getHasPermission().equals(false) ||
                    !resourceImport.getMissedRequiredResources().isEmpty() ||
                    !resourceImport.getConflicts().isEmpty()
                )
        ) {
            throw new HttpBadRequestException(
                "Import validation failed",
                resourcesImports
            );
        }

        // Roles are loaded once, only after validation has passed, and the same non-system roles
        // go to every type's import.
        final var userRoles = roleRepository.findNotSystemRolesByUserId(userId);

        // Credentials, entities and validation rules are written before processes, and processes
        // before the triggers. Settings, plugins and libraries come after processes.
        // HttpBadRequestException is thrown here without a throws clause, so it is unchecked; if
        // any service throws such an exception, Spring rolls back the writes already made in this
        // transaction.
        processCredentialService.importResources(
            userRoles,
            moduleImport.getResources().getProcessCredentials()
        );
        entityService.importResources(
            userRoles,
            moduleImport.getResources().getEntities()
        );
        validationRuleService.importResources(
            userRoles,
            moduleImport.getResources().getValidationRules()
        );
        processService.importResources(
            userRoles,
            moduleImport.getResources().getProcesses()
        );
        triggerCronService.importResources(
            userRoles,
            moduleImport.getResources().getCronTriggers()
        );
        triggerRestService.importResources(
            userRoles,
            moduleImport.getResources().getRestTriggers()
        );
        textTemplateService.importResources(
            userRoles,
            moduleImport.getResources().getTextTemplates()
        );
        translationService.importResources(
            userRoles,
            moduleImport.getResources().getGlobalTranslations()
        );
        moduleService.importResources(
            userRoles,
            moduleImport.getResources().getModules()
        );
        settingService.importResources(
            userRoles,
            moduleImport.getResources().getSettings()
        );
        pluginService.importResources(
            userRoles,
            moduleImport.getResources().getPlugins()
        );
        libraryService.importResources(
            userRoles,
            moduleImport.getResources().getLibraries()
        );
        triggerMessagingService.importResources(
            userRoles,
            moduleImport.getResources().getMessagingTriggers()
        );
        triggerEventHandlerService.importResources(
            userRoles,
            moduleImport.getResources().getEventHandlerTriggers()
        );
        staticResourceService.importResources(
            userRoles,
            moduleImport.getResources().getStaticResources()
        );

        // Returns the results computed by validation before the writes; nothing is reread after
        // importing.
        return resourcesImports;
    }

    /**
     * Checks are ordered: wrong type, then empty content, then unparsable JSON, each failing with
     * its own bad request message.
     */
    private ModuleImport readResourcesExport(final MultipartFile multipartFile) {
        // The comparison is an exact string match. A null content type is rejected, and so is one
        // carrying extra parameters beyond the enum's value.
        if (!MediaType.APPLICATION_JSON.getValue().equals(multipartFile.getContentType())) {
            throw new HttpBadRequestException(
                "The file must be json"
            );
        }

        if (multipartFile.isEmpty()) {
            throw new HttpBadRequestException(
                "The file can't be empty"
            );
        }

        // Any failure, whether reading the bytes or mapping the JSON, becomes the same generic bad
        // request, and the cause's message is not passed on.
        try {
            return objectMapper.readValue(
                multipartFile.getBytes(),
                ModuleImport.class
            );
        } catch (final Exception exception) {
            throw new HttpBadRequestException(
                "Failed to read JSON file."
            );
        }
    }

    /**
     * Throws for bundle-wide problems: constraint violations or a version mismatch. Otherwise it
     * returns one flat list of per-resource results, and the caller decides what blocks an import.
     */
    private List<ResourceImportResult> validate(final long userId, final ModuleImport moduleImport) {
        final var errors = validator.validate(moduleImport);

        // Each violation becomes a property path plus its message with the first letter
        // capitalized; for instance, a message "must not be null" is reported as "Must not be
        // null".
        if (!errors.isEmpty()) {
            throw new HttpBadRequestException(
                "Validation failed",
                errors.stream().map(e ->
                    new ValidationError(
                        e.getPropertyPath().toString(),
                        StringUtils.capitalize(e.getMessage())
                    )
                )
            );
        }

        final var result = new ArrayList<ResourceImportResult>();

        // The bundle's version is compared by equals with the current global setting, so any
        // difference at all, older or newer, is refused.
        if (!moduleImport.getVersion().equals(globalSettingManager.getValues().getModuleVersion())) {
            throw new HttpBadRequestException(
                "Incompatible module version. Must be " + globalSettingManager.getValues().getModuleVersion()
            );
        }

        final var resources = moduleImport.getResources();

        // The results appear in the order of these calls, which differs from the order in which
        // import writes the resources.
        result.addAll(
            processCredentialService.validateImport(userId, resources.getProcessCredentials())
        );
        result.addAll(
            settingService.validateImport(userId, resources.getSettings())
        );
        result.addAll(
            pluginService.validateImport(userId, resources.getPlugins())
        );
        result.addAll(
            libraryService.validateImport(userId, resources.getLibraries())
        );
        // Process checks also receive the bundle's credentials, settings, plugins, validation
        // rules and entities, so they can be checked together with the other resources in the same
        // upload.
        result.addAll(
            processService.validate(userId, resources.getProcesses(), resources.getProcessCredentials(),
                resources.getSettings(), resources.getPlugins(), resources.getValidationRules(),
                resources.getEntities()
            )
        );
        result.addAll(
            validationRuleService.validate(userId, resources.getValidationRules(), resources.getEntities())
        );
        // Cron, REST, messaging and event-handler triggers each get the bundle's processes, and
        // some of them also get rules, entities or credentials.
        result.addAll(
            triggerCronService.validate(userId, resources.getCronTriggers(), resources.getProcesses())
        );
        result.addAll(
            triggerRestService.validate(userId, resources.getRestTriggers(), resources.getProcesses(),
                resources.getValidationRules(), resources.getEntities()
            )
        );
        result.addAll(
            triggerMessagingService.validate(userId, resources.getMessagingTriggers(), resources.getProcesses(),
                resources.getProcessCredentials()
            )
        );
        result.addAll(
            textTemplateService.validateImport(userId, resources.getTextTemplates())
        );
        result.addAll(
            translationService.validateImport(userId, resources.getGlobalTranslations())
        );
        // Module checks receive the whole resources bundle rather than just the modules list.
        result.addAll(
            moduleService.validate(userId, resources)
        );
        result.addAll(
            triggerEventHandlerService.validate(userId, resources.getEventHandlerTriggers(), resources.getProcesses())
        );
        // Entity checks also get the bundle's process credentials.
        result.addAll(
            entityService.validate(userId, resources.getEntities(), resources.getProcessCredentials())
        );
        result.addAll(
            staticResourceService.validateImport(userId, resources.getStaticResources())
        );

        // The list can hold several results per type, one block after another; an empty list means
        // there was nothing to validate.
        return result;
    }

}
