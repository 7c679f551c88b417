package at.lorrorix.flowy.admin.features.module.jackson;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.models.Responses;

// Jackson mix-in that excludes the responsesObject field from serialization
public abstract class OperationMixin {

  /**
   * Hides responsesObject from Jackson wherever this mix-in is registered.
   */
  @JsonIgnore
  private Responses responsesObject;

}
