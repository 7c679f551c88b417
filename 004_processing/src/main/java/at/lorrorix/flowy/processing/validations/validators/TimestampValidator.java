/*
 * Decides whether a value can be used as a timestamp: strings count if Jackson's StdDateFormat can
 * parse them, and other values count only if their class is exactly one of four date-time classes.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.processing.validations.BaseValidator;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public final class TimestampValidator extends BaseValidator {

    @Override
    public boolean isTypeValid(final Object value) {

        // Exact class comparison, so subclasses such as java.sql.Date are rejected, and a null
        // value throws NullPointerException here.
        if (value.getClass().equals(String.class)) {
            var dateFormat = new StdDateFormat();

            try {
                dateFormat.parse(value.toString());
                return true;
            } catch (final Exception exception) {
                return false;
            }
        }

        return value.getClass().equals(Timestamp.class) ||
                value.getClass().equals(Date.class) ||
                value.getClass().equals(LocalDateTime.class) ||
                value.getClass().equals(OffsetDateTime.class);
    }

    @Override
    public DataType getType() {
        // Ties this validator to TIMESTAMP.
        return DataType.TIMESTAMP;
    }

}
