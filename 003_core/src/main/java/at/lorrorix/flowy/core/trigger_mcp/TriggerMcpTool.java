package at.lorrorix.flowy.core.trigger_mcp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One tool an MCP trigger offers; calling it runs the process with the given id. Stored inside the
 * trigger's JSON column and in the Hazelcast trigger cache.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class TriggerMcpTool implements Serializable {

    private String name;

    private String description;

    private Long processId;
}
