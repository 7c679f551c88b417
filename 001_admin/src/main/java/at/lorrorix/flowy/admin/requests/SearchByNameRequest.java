package at.lorrorix.flowy.admin.requests;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class SearchByNameRequest extends OrderRequest {

  /**
   * Optional part of the name to filter by; omitted means no name filter.
   */
  private String name;
}
