/*
 * Adds an optional date range to the paging and ordering fields, with both bounds parsed from ISO
 * date-time strings into java.util.Date values.
 */
package at.lorrorix.flowy.admin.requests;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
@Deprecated
public class DeprecatedSearchByDateAndOrderRequest extends OrderRequest {

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date dateFrom;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private Date dateTill;
}
