/*
 * Holds a full entity definition for the admin API: name, status, credential, field list, role
 * permissions and execution limits, each checked by Bean Validation.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import at.lorrorix.flowy.admin.features.entity.components.EntityDefaultValue;
import at.lorrorix.flowy.core.consts.AppConst;
import at.lorrorix.flowy.core.entity.models.SystemPermissionRole;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.RoleIdPermission;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class EntityRequest {

    @NotBlank
    @Size(min = 2, max = 64)
    @Pattern(regexp = "^[A-Za-z]\\w*$")
    private String name;

    @NotNull
    private ActiveStatus status;

    /**
     * Valid cascades the checks into every EntityFieldRequest, and NotEmpty demands at least one
     * field.
     */
    @Valid
    @NotEmpty
    @EntityDefaultValue
    private List<EntityFieldRequest> fields;

    @NotNull
    private Long credentialId;

    /**
     * Defaults to false when omitted, but an explicit null is rejected.
     */
    @NotNull
    private Boolean isGdprRelevant = false;

    @NotNull
    private List<RoleIdPermission> roles;
    /**
     * Unconstrained, so it may be null.
     */
    private Set<SystemPermissionRole> systemPermissionRoles;

    private boolean basicAccessAuthentication;

    /**
     * Positive on a short rejects zero and negatives; the limits below must each be at least 1,
     * with defaults from AppConst.
     */
    @Positive
    private short priority = AppConst.ENTITY_PRIORITY;

    @Min(1)
    private int overallSimultaneousExecutions = AppConst.ENTITY_OVERALL_SIMULTANEOUS_EXECUTIONS;

    @Min(1)
    private int simultaneousExecutionsPerInstance = AppConst.ENTITY_SIMULTANEOUS_EXECUTIONS_PER_INSTANCE;

    @Min(1)
    private int maxRequestSize = AppConst.ENTITY_MAX_REQUEST_SIZE;

}
