/*
 * Paging and ordering fields plus an optional OffsetDateTime range; either bound may be left null.
 */
package at.lorrorix.flowy.admin.requests;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchByDateAndOrderRequest extends OrderRequest {

  private OffsetDateTime dateFrom;

  private OffsetDateTime dateTill;
}
