/*
 * Serializable decimal-format settings in which locale and pattern default to English and
 * "#,##0.###" and must not be null, while both separator characters may stay null.
 */
package at.lorrorix.flowy.core.models.steps.properties.formatting;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class DecimalFormatFields implements Serializable {
    @NotNull
    private Locale locale = Locale.ENGLISH;
    @NotNull
    private String pattern = "#,##0.###";
    private Character groupingSeparator;
    private Character decimalSeparator;
}
