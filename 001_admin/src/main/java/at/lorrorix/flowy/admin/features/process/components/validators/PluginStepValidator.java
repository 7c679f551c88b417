/*
 * Spring component that validates a plugin step on three fronts and merges the results into one
 * list. First it looks up the plugin's id by name; if the plugin exists, it checks permission on
 * that id, and if not, it records a not-found error. It then checks the step's credential against
 * the PLUGIN credential type and its setting against the PLUGIN setting type, appending both
 * results.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.plugin.PluginAdminRepository;
import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.PermissionValidationHelper;
import at.lorrorix.flowy.admin.features.process.components.helpers.SettingValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.PluginProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PluginStepValidator implements StepValidator<PluginProperties> {

  private final CredentialValidationHelper credentialValidationHelper;
  private final SettingValidationHelper settingValidationHelper;
  private final PermissionValidationHelper permissionValidationHelper;
  /**
   * Used only to turn the plugin name into an id for the permission check.
   */
  private final PluginAdminRepository pluginAdminRepository;

  @NonNull
  @Override
  public StepType getType() {
    return StepType.PLUGIN;
  }

  @NonNull
  @Override
  public List<ValidationError> validate(@NonNull final PluginProperties properties) {
    // For example, a name "foo" with no stored plugin skips the permission check and yields one
    // error on the "steps" field reading "Plugin 'foo' not found".
    final List<ValidationError> pluginErrors = pluginAdminRepository
        .findIdByName(properties.getPluginName())
        .map(id -> permissionValidationHelper
          .validate(properties.getPluginName(), id, ResourceType.PLUGIN))
        .orElseGet(() -> {
          // A new ArrayList, so the addAll calls below can append to it.
          final var errors = new ArrayList<ValidationError>();
          final var message = "Plugin '%s' not found".formatted(properties.getPluginName());
          errors.add(new ValidationError("steps", message));
          return errors;
        });

    // The credential and setting checks run even when the plugin is missing, so a single call
    // reports every problem.
    final var credentialErrors = this.credentialValidationHelper.validate(
      properties.getCredentialName(),
      this.getType(),
      ProcessCredentialType.PLUGIN
    );
    final var settingErrors = this.settingValidationHelper.validate(
      properties.getPluginSettingName(),
      this.getType(),
      SettingType.PLUGIN
    );

    // Errors come out in a fixed order: plugin or permission, then credential, then setting. When
    // the plugin is found, addAll needs the permission helper's list to be modifiable.
    pluginErrors.addAll(credentialErrors);
    pluginErrors.addAll(settingErrors);
    return pluginErrors;
  }

}
