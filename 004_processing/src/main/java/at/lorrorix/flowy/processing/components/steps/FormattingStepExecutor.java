/*
 * Formats numbers from the steps cache as text and writes each result to its target path. It uses
 * a DecimalFormat built from the step's pattern and locale, plus optional separator overrides.
 * Only DECIMAL_FORMAT is handled, and any other action throws IllegalArgumentException.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.FormattingAction;
import at.lorrorix.flowy.core.models.steps.properties.FormattingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.formatting.DecimalFormatFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class FormattingStepExecutor implements StepExecutor<FormattingStepProperties> {

    private final StepsCache stepsCache;

    @Override
    public void execute(final StepArguments<FormattingStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        if (FormattingAction.DECIMAL_FORMAT.equals(properties.getAction())) {
            final var fields = properties.getFields();
            final var symbols = getDecimalFormatSymbols(fields);
            // One formatter is built and reused for every convert entry. For example, pattern
            // "#,##0.00" with grouping '.' and decimal ',' formats 1234.5 as "1.234,50".
            final var decimalFormat = new DecimalFormat(fields.getPattern(), symbols);

            properties.getConverts().forEach(c -> {
                final var source = stepsCache.safeGet(stepArguments.getEventEntity().getId(), c.getSourceObject(), Object.class);
                // DecimalFormat.format(Object) accepts only Number values, so a null or
                // non-numeric source throws IllegalArgumentException and stops the remaining
                // converts.
                final var result = decimalFormat.format(source);

                stepsCache.set(stepArguments.getEventEntity().getId(), c.getTargetObject(), result);
            });
        } else {
            throw new IllegalArgumentException("Formatting action %s is not supported".formatted(properties.getAction()));
        }
    }

    @Override
    public StepType getType() {
        return StepType.FORMATTING;
    }

    @NonNull
    private DecimalFormatSymbols getDecimalFormatSymbols(@NonNull final DecimalFormatFields fields) {
        // Symbols start from the locale's defaults, and each separator is replaced only when it is
        // set.
        final var symbols = new DecimalFormatSymbols(fields.getLocale());

        if (fields.getGroupingSeparator() != null) {
            symbols.setGroupingSeparator(fields.getGroupingSeparator());
        }

        if (fields.getDecimalSeparator() != null) {
            symbols.setDecimalSeparator(fields.getDecimalSeparator());
        }

        return symbols;
    }

}
