/*
 * Extends paging with a sort field and direction, which default to ascending by id when the client
 * sends neither.
 */
package at.lorrorix.flowy.admin.requests;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.Sort;

@Getter
@Setter
public class OrderRequest extends PageableRequest {

  private String orderField = "id";

  private Sort.Direction orderDirection = Sort.Direction.ASC;
}
