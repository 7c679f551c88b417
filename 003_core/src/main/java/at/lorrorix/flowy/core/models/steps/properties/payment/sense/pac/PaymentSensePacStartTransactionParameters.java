/*
 * Describes a transaction to start, made of the inherited ids plus a required nested transaction
 * whose fields are validated through the cascade. The enums limit the allowed types and
 * currencies.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.pac;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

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
public final class PaymentSensePacStartTransactionParameters extends PaymentSensePacRequestIdParameters {

    @NotNull
    @Valid
    StartTransaction transaction;

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static final class StartTransaction implements Serializable {

        @NotNull
        TransactionType transactionType;

        Currency currency;

        /**
         * Range checks skip null, so the amount is optional. When it is set, 0 fails and 1 passes.
         */
        @Min(1)
        @Max(99_999_999)
        Integer amount;

        /**
         * Zero is valid here, unlike amount, and values above 10,000 fail.
         */
        @Min(0)
        @Max(10_000)
        Integer amountCashback;

        Boolean cardholderNotPresent;

        String authCode;

        /**
         * Has the same optional 1 to 99,999,999 range as amount.
         */
        @Min(1)
        @Max(99_999_999)
        Integer amountPreAuthorisedTotal;
    }

    public enum TransactionType {
        SALE,
        REFUND,
        DUPLICATE,
        PRE_AUTH,
        COMPLETION,
        ACCOUNT_VERIFICATION
    }

    public enum Currency {
        GBP,
        EUR
    }
}
