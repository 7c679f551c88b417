/*
 * Maps one row of the global_setting table. Each row holds a setting type stored by its enum name,
 * its values in a JSON column, and a modification time that Hibernate refreshes on each update.
 */
package at.lorrorix.flowy.core.globalsettings.entities;

import at.lorrorix.flowy.core.entities.BaseEntity;
import at.lorrorix.flowy.core.enums.GlobalSettingType;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.UpdateTimestamp;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "global_setting")
@Getter
@Setter
public class GlobalSettingEntity extends BaseEntity {

    @Enumerated(EnumType.STRING)
    private GlobalSettingType type;

    /**
     * The values stay an untyped map so that every setting type can keep its own keys in the same
     * JSON column.
     */
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> values;

    @UpdateTimestamp
    private OffsetDateTime modifiedOn;

}
