/*
 * Validated input for creating a hub review, adding module id, rating, title and body to the
 * inherited required credential id.
 */
package at.lorrorix.flowy.admin.features.hub.requests;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HubReviewCreateRequest extends HubRequest {
    @NotNull private Long remoteModuleId;
    /**
     * A given rating must lie in 1..5, but Min and Max accept null, so a missing rating passes
     * validation.
     */
    @Min(1) @Max(5) private Integer rating;
    @NotBlank private String title;
    @NotBlank private String body;
}
