/*
 * Holds the configuration of a user step, where the action value picks which concrete fields class
 * the nested "fields" object is read into. On deserialization, Jackson reads the sibling "action"
 * property and maps its name to a subtype using the @JsonSubTypes table. GET_USER_DETAILS and
 * GET_USER_ROLES share UserIdUserStepFields. An action with no entry in that table gives no
 * subtype to use for "fields". Bean validation then requires both properties to be present.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.UserAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.user.CheckEmailAvailabilityUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.CreateUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.GenerateApiKeyUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.RolesStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.UserIdUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.UserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.ValidateApiKeyUserStepFields;
import at.lorrorix.flowy.core.models.steps.properties.user.ValidatePasswordUserStepFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class UserStepProperties implements StepProperties {

  /**
   * Required. Its enum constant names must match the subtype names below exactly, or "fields"
   * cannot be mapped.
   */
  @NotNull private UserAction action;

  // The concrete fields type is chosen by the sibling "action" property
  @JsonTypeInfo(
      use = JsonTypeInfo.Id.NAME,
      include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
      property = "action")
  @JsonSubTypes({
    // The @Schema text below only documents this mapping for OpenAPI, so a change here must be
    // made there by hand as well.
    @Type(value = CreateUserStepFields.class, name = "CREATE_USER"),
    @Type(value = CheckEmailAvailabilityUserStepFields.class, name = "CHECK_EMAIL_AVAILABILITY"),
    @Type(value = GenerateApiKeyUserStepFields.class, name = "GENERATE_API_KEY"),
    @Type(value = ValidateApiKeyUserStepFields.class, name = "VALIDATE_API_KEY"),
    @Type(value = ValidatePasswordUserStepFields.class, name = "VALIDATE_PASSWORD"),
    @Type(value = UserIdUserStepFields.class, name = "GET_USER_DETAILS"),
    @Type(value = UserIdUserStepFields.class, name = "GET_USER_ROLES"),
    @Type(value = RolesStepFields.class, name = "GET_USERS_BY_ROLES")
  })
  @Schema(
      description =
          """
          CREATE_USER: CreateUserStepFields,
          CHECK_EMAIL_AVAILABILITY: CheckEmailAvailabilityUserStepFields,
          GENERATE_API_KEY: GenerateApiKeyUserStepFields,
          VALIDATE_API_KEY: ValidateApiKeyUserStepFields,
          VALIDATE_PASSWORD: ValidatePasswordUserStepFields,
          GET_USER_DETAILS: UserIdUserStepFields,
          GET_USER_ROLES: UserIdUserStepFields,
          GET_USERS_BY_ROLES: RolesStepFields
          """)
  @Valid
  @NotNull
  private UserStepFields fields;
}
