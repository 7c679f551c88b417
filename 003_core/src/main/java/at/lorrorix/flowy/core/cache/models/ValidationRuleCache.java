/*
 * Caches a validation rule: its id, name and modification time go to AbstractCache, plus the
 * rule's fields and its includes list.
 */
package at.lorrorix.flowy.core.cache.models;

import at.lorrorix.flowy.core.models.RuleField;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class ValidationRuleCache extends AbstractCache {
  private final List<RuleField> fields;
  private final List<String> includes;

  public ValidationRuleCache(long id, @NonNull OffsetDateTime modifiedOn, @NonNull String name, @NonNull List<RuleField> fields, @NonNull List<String> includes) {
    // AbstractCache takes name before modifiedOn, the reverse of this constructor's order.
    super(id, name, modifiedOn);
    this.fields = fields;
    this.includes = includes;
  }

}
