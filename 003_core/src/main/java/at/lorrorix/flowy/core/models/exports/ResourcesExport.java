/*
 * Gathers every exported resource kind into one container, with one list per kind. Each list
 * starts empty, so a new instance has nothing null to iterate. The @Valid marks make Bean
 * Validation cascade into each list's elements, so constraints on the element classes are checked
 * when the whole container is validated. getResources maps a ResourceType to the matching list, so
 * callers can handle every kind through one ResourceExport view.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public final class ResourcesExport {

    /**
     * The all-args constructor and the setters can replace any default list, even with null, and
     * getResources would then return that null as is.
     */
    @Valid
    private List<ProcessExport> processes = new ArrayList<>();

    @Valid
    private List<ProcessCredentialExport> processCredentials = new ArrayList<>();

    @Valid
    private List<TriggerCronExport> cronTriggers = new ArrayList<>();

    @Valid
    private List<ValidationRuleExport> validationRules = new ArrayList<>();

    @Valid
    private List<TriggerRestExport> restTriggers = new ArrayList<>();

    @Valid
    private List<TextTemplateExport> textTemplates = new ArrayList<>();

    @Valid
    private List<TextTranslationExport> globalTranslations = new ArrayList<>();

    @Valid
    private List<ModuleExport> modules = new ArrayList<>();

    @Valid
    private List<SettingExport> settings = new ArrayList<>();

    @Valid
    private List<PluginExport> plugins = new ArrayList<>();

    @Valid
    private List<LibraryExport> libraries = new ArrayList<>();

    @Valid
    private List<TriggerMessagingExport> messagingTriggers = new ArrayList<>();

    @Valid
    private List<TriggerEventHandlerExport> eventHandlerTriggers = new ArrayList<>();

    @Valid
    private List<TriggerMcpExport> mcpTriggers = new ArrayList<>();

    @Valid
    private List<EntityExport> entities = new ArrayList<>();

    @Valid
    private List<StaticResourceExport> staticResources = new ArrayList<>();

    /**
     * The switch expression has no default, so the compiler requires a branch for every
     * ResourceType constant, and a null type throws NullPointerException. For example,
     * TRIGGER_CRON returns cronTriggers.
     */
    public List<? extends ResourceExport> getResources(final ResourceType resourceType) {
        return switch (resourceType) {
            case PROCESS -> getProcesses();
            case PROCESS_CREDENTIAL -> getProcessCredentials();
            case TRIGGER_CRON -> getCronTriggers();
            case VALIDATION_RULE -> getValidationRules();
            case TRIGGER_REST -> getRestTriggers();
            case TEXT_TEMPLATE -> getTextTemplates();
            case GLOBAL_TRANSLATION -> getGlobalTranslations();
            case MODULE -> getModules();
            case SETTING -> getSettings();
            case PLUGIN -> getPlugins();
            case TRIGGER_MESSAGING -> getMessagingTriggers();
            case LIBRARY -> getLibraries();
            case TRIGGER_EVENT_HANDLER -> getEventHandlerTriggers();
            case TRIGGER_MCP -> getMcpTriggers();
            case ENTITY -> getEntities();
            case STATIC_RESOURCE -> getStaticResources();
        };
    }

}
