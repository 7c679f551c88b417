package at.lorrorix.flowy.admin.features.module.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.models.Responses;

// Jackson mix-in that excludes the originalRef property from serialization
public abstract class RefModelMixin {

  /**
   * Jackson matches mix-in methods by name and parameters, not return type.
   */
  @JsonIgnore
  abstract Responses getOriginalRef();

}
