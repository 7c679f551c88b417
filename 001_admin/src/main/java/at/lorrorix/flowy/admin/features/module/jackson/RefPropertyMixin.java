package at.lorrorix.flowy.admin.features.module.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.models.Responses;

// Jackson mix-in that excludes the originalRef property from serialization
public abstract class RefPropertyMixin {

  /**
   * Matched by name and parameters, so the declared return type is irrelevant.
   */
  @JsonIgnore
  abstract Responses getOriginalRef();

}
