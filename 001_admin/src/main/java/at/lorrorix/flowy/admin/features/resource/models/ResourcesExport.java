/*
 * Holds a bundle of exported resources, with one list per resource kind, so that a whole set of
 * processes, triggers, templates and the rest can travel as one object. Validation descends into
 * every element through @Valid. getResources maps a ResourceType to its list, so code can go
 * through each kind generically instead of calling fifteen getters by hand.
 */
package at.lorrorix.flowy.admin.features.resource.models;

import at.lorrorix.flowy.admin.features.entity.models.EntityExport;
import at.lorrorix.flowy.admin.features.library.models.LibraryExport;
import at.lorrorix.flowy.admin.features.module.models.ModuleExport;
import at.lorrorix.flowy.admin.features.plugin.models.PluginExport;
import at.lorrorix.flowy.admin.features.process.models.ProcessExport;
import at.lorrorix.flowy.admin.features.process_credential.models.ProcessCredentialExport;
import at.lorrorix.flowy.admin.features.setting.models.SettingExport;
import at.lorrorix.flowy.admin.features.static_resource.models.StaticResourceExport;
import at.lorrorix.flowy.admin.features.text_template.models.TextTemplateExport;
import at.lorrorix.flowy.admin.features.translation.TextTranslationExport;
import at.lorrorix.flowy.admin.features.trigger.cron.models.TriggerCronExport;
import at.lorrorix.flowy.admin.features.trigger.event_handler.models.TriggerEventHandlerExport;
import at.lorrorix.flowy.admin.features.trigger.messaging.models.TriggerMessagingExport;
import at.lorrorix.flowy.admin.features.trigger.rest.models.TriggerRestExport;
import at.lorrorix.flowy.admin.features.validation_rule.models.ValidationRuleExport;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * The no-args constructor keeps the field initialisers, so every list starts empty. The all-args
 * constructor and the setters store whatever they are given, and that includes null.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ResourcesExport {

  /**
   * Each list begins as an empty ArrayList, so a bundle built with the no-args constructor returns
   * empty lists, not null, for kinds it does not contain.
   */
  @Valid List<ProcessExport> processes = new ArrayList<>();
  @Valid List<ProcessCredentialExport> processCredentials = new ArrayList<>();
  @Valid List<TriggerCronExport> cronTriggers = new ArrayList<>();
  @Valid List<ValidationRuleExport> validationRules = new ArrayList<>();
  @Valid List<TriggerRestExport> restTriggers = new ArrayList<>();
  @Valid List<TextTemplateExport> textTemplates = new ArrayList<>();
  /**
   * Global translations are held as TextTranslationExport and are reached through the
   * GLOBAL_TRANSLATION constant.
   */
  @Valid List<TextTranslationExport> globalTranslations = new ArrayList<>();
  @Valid List<ModuleExport> modules = new ArrayList<>();
  @Valid List<SettingExport> settings = new ArrayList<>();
  @Valid List<PluginExport> plugins = new ArrayList<>();
  @Valid List<LibraryExport> libraries = new ArrayList<>();
  @Valid List<TriggerMessagingExport> messagingTriggers = new ArrayList<>();
  @Valid List<TriggerEventHandlerExport> eventHandlerTriggers = new ArrayList<>();
  @Valid List<EntityExport> entities = new ArrayList<>();
  @Valid List<StaticResourceExport> staticResources = new ArrayList<>();

  /**
   * Returns the stored list itself, since Lombok getters hand out the field, so additions or
   * removals made through that list change this export. The wildcard type lets callers read
   * elements as ResourceExport, but they cannot add elements through it except null.
   */
  public List<? extends ResourceExport> getResources(final ResourceType resourceType) {
    // A switch expression over an enum with no default must cover every constant. A new
    // ResourceType therefore fails compilation until it gets a case and a matching list here.
    return switch (resourceType) {
      case PROCESS -> this.getProcesses();
      case PROCESS_CREDENTIAL -> this.getProcessCredentials();
      case TRIGGER_CRON -> this.getCronTriggers();
      case VALIDATION_RULE -> this.getValidationRules();
      case TRIGGER_REST -> this.getRestTriggers();
      case TEXT_TEMPLATE -> this.getTextTemplates();
      case GLOBAL_TRANSLATION -> this.getGlobalTranslations();
      case MODULE -> this.getModules();
      case SETTING -> this.getSettings();
      case PLUGIN -> this.getPlugins();
      case TRIGGER_MESSAGING -> this.getMessagingTriggers();
      case LIBRARY -> this.getLibraries();
      case TRIGGER_EVENT_HANDLER -> this.getEventHandlerTriggers();
      case ENTITY -> this.getEntities();
      case STATIC_RESOURCE -> this.getStaticResources();
    };
  }
}
