/*
 * Paging parameters that default to page 1 of 500 items; validation rejects any value below 1.
 */
package at.lorrorix.flowy.admin.requests;

import jakarta.validation.constraints.Min;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PageableRequest {

  @Min(1)
  private int size = 500;

  @Min(1)
  private int page = 1;
}
