/*
 * Lookup contract for cached validation rules: by name, by id, by name through getOrLoad, by a
 * list of names, plus eviction of all entries.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;

import java.util.List;
import java.util.Optional;

public interface ValidationRuleCacheReader {

    Optional<ValidationRuleCache> get(String name);

    Optional<ValidationRuleCache> get(long id);

    Optional<ValidationRuleCache> getOrLoad(String name);

    List<ValidationRuleCache> getAll(List<String> names);

    void evictAll();

}
