/*
 * Carries a user's new MFA starting date, parsed as ISO date-time and checked by FutureDate with
 * minutes set to 30.
 */
package at.lorrorix.flowy.admin.features.user;

import at.lorrorix.flowy.core.components.FutureDate;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

@Getter
@Setter
final class MfaStartingDateRequest {

    @FutureDate(minutes = 30)
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private OffsetDateTime mfaStartingDate;
}
