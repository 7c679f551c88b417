package at.lorrorix.flowy.admin.features.entity.resources.models;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base of the resources an entity generates (process, validation rule, REST trigger), as shown in a
 * generated/existing diff. Unlike core's BaseResource it holds no dates or roles, only what the
 * generator sets: id (null while not yet saved), name and the system flag.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class BaseResource {

    private final Long id;
    private final String name;
    private final boolean isSystem;
}
