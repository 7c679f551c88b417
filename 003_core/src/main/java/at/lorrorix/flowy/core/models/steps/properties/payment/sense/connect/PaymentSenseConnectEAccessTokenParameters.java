/*
 * Holds the data for a payment request as a serializable bean, with getters, setters, equals and
 * hashCode generated by Lombok. Jakarta Bean Validation checks the annotated fields, and @Valid
 * carries those checks down into the shipping details and their address.
 */
package at.lorrorix.flowy.core.models.steps.properties.payment.sense.connect;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class PaymentSenseConnectEAccessTokenParameters implements Serializable {

   @NotBlank
   private String merchantUrl;

   @NotNull
   @Pattern(regexp = "\\d\\d\\d")
   private String currencyCode;

   @Positive
   private int amount;

   @NotNull
   private TransactionType transactionType;

   @NotBlank
   private String orderId;

   private TransactionSource transactionSource;

   private String merchantTransactionId;

   private String orderDescription;

   private String userAgent;

   @Email
   private String userEmailAddress;

   private String userPhoneNumber;

   private String userIpAddress;

   private String userAddress1;
   private String userAddress2;
   private String userAddress3;
   private String userAddress4;

   private String userCity;

   private String userState;

   private String userPostcode;

   /**
    * Accepts an empty string or exactly three digits; null also passes.
    */
   @Pattern(regexp = "^$|\\d{3}$")
   private String userCountryCode;

   /**
    * Nested constraints are checked only when this object is non-null.
    */
   @Valid
   private ShippingDetails shippingDetails;

   private Boolean newTransaction;

   private String crossReference;

   private String webHookUrl;

   private Map<String, Object> metaData;

   private Boolean waitPreExecute;

   private String customerId;

   @Getter
   @Setter
   @EqualsAndHashCode
   static class ShippingDetails implements Serializable {
      private String name;
      @Valid
      private ShippingDetailsAddress address;
   }

   @Getter
   @Setter
   @EqualsAndHashCode
   static class ShippingDetailsAddress implements Serializable {
      private String userAddress1;
      private String userAddress2;
      private String userAddress3;
      private String userAddress4;

      private String userCity;

      private String userState;

      private String userPostcode;

      /**
       * Uses the same rule as the top-level country code.
       */
      @Pattern(regexp = "^$|\\d{3}$")
      private String userCountryCode;
   }

   enum TransactionType {
      SALE,
      REFUND,
      PREAUTH,
      COLLECTION,
      VOID
   }

   enum TransactionSource {
      MOTO
   }
}
