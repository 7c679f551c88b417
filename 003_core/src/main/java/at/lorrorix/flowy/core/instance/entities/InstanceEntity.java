/*
 * Persistent row describing one instance: its id name, type, heartbeat, start time, memory,
 * address, cluster member and timezone.
 */
package at.lorrorix.flowy.core.instance.entities;

import at.lorrorix.flowy.core.entities.CreatableEntity;
import at.lorrorix.flowy.core.instance.enums.InstanceType;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "instance")
@Getter
@Setter
@ToString
public class InstanceEntity extends CreatableEntity {
  private String name;
  /**
   * Stored as the enum constant's name, so renaming a constant breaks existing rows.
   */
  @Enumerated(EnumType.STRING)
  private InstanceType type;
  private OffsetDateTime heartbeat;
  /**
   * Held in a JSON column and mapped to a plain map.
   */
  @Basic
  @JdbcTypeCode(SqlTypes.JSON)
  private Map<String, Object> threadsStats;
  private OffsetDateTime lastStartTime;
  private Long totalMemory;
  private String ipAddress;
  private String hazelcastMember;
  private String timezone;
}
