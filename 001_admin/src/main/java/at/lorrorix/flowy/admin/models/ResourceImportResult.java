/*
 * Mutable result for one resource in an import: its name and type, existence and permission flags,
 * conflict lists, and the names of missing required resources.
 */
package at.lorrorix.flowy.admin.models;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceName;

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
public final class ResourceImportResult {
    private String name;
    private ResourceType type;
    private Boolean isExist;
    private Boolean hasPermission;
    /**
     * Both lists start empty with the no-args constructor. The all-args constructor assigns
     * whatever is passed, including null.
     */
    private List<List<String>> conflicts = new ArrayList<>();
    private List<ResourceName> missedRequiredResources = new ArrayList<>();
}
