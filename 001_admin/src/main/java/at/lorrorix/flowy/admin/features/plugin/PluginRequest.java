/*
 * Request body for creating or updating a plugin, adding to the common resource fields. It
 * requires a status, a non-blank class name, and an action list with at least one entry; the
 * entries themselves are not validated here.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.features.resource.requests.ResourceRequest;
import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
final class PluginRequest extends ResourceRequest {

    @NotNull
    private ActiveStatus status;

    @NotBlank
    private String className;

    @NotEmpty
    private List<String> actions;
}
