package at.lorrorix.flowy.admin.features.trigger;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Embeddable;
import jakarta.persistence.SqlResultSetMapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One row of a process's trigger list: a trigger (type = its table name upper-cased, e.g.
 * TRIGGER_REST) or a process that executes the process (type EXECUTE_PROCESS). Native query rows
 * map through the all-args constructor, so the columns keep the field order.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
@SqlResultSetMapping(
    name = "BaseTriggerMapping",
    classes = @ConstructorResult(
        targetClass = BaseTrigger.class,
        columns = {
            @ColumnResult(name = "id", type = Long.class),
            @ColumnResult(name = "name", type = String.class),
            @ColumnResult(name = "type", type = String.class),
            @ColumnResult(name = "status", type = ActiveStatus.class)
        }
    )
)
public class BaseTrigger {

    private Long id;

    private String name;

    private String type;

    private ActiveStatus status;
}
