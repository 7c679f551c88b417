/*
 * Paging fields plus an optional date range as OffsetDateTime values, so each bound keeps its zone
 * offset.
 */
package at.lorrorix.flowy.admin.requests;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchByDateRequest extends PageableRequest {

  private OffsetDateTime dateFrom;

  private OffsetDateTime dateTill;
}
