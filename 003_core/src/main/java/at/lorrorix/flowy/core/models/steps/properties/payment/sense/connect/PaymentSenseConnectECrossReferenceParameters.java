/*
 * Holds the data for a cross-reference payment step by adding one nested payment object to the
 * inherited connect parameters. Equality also compares the superclass fields.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class PaymentSenseConnectECrossReferenceParameters extends PaymentSenseConnectEParameters {

    @Valid
    CrossReferencePayment crossReferencePayment;

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class CrossReferencePayment implements Serializable {

        /**
         * A null or whitespace-only reference fails validation.
         */
        @NotBlank
        String crossReference;

        String cv2;
    }
}
