package at.lorrorix.flowy.core.models;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Export of an MCP tool; the process is referenced by name, like in the other trigger exports.
 */
@Getter
@Setter
@NoArgsConstructor
public class TriggerMcpToolExport {

    private String name;

    private String description;

    private String processName;
}
