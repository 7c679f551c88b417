/*
 * Persists per-user settings as a free-form key/value map in the user_setting table, linked to its
 * user only through a plain userId column.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Hibernate stores the settings map in a single JSON column, and the map starts empty on new
 * instances.
 */
@Entity
@Table(name = "user_setting")
public class UserSettingEntity extends UpdatableEntity {

    /**
     * Id of user this setting belongs to.
     */
    @Getter
    @Setter
    private Long userId;

    /**
     * Persisted user setting values.
     */
    @Getter
    @Setter
    @Basic
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> settings = new HashMap<>();

}
