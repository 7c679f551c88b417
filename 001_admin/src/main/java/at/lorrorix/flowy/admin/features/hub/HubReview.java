/*
 * Review posted to the hub as JSON; moduleId holds the remote module id, and userId the local
 * poster.
 */
package at.lorrorix.flowy.admin.features.hub;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
final class HubReview {

    private Long moduleId;
    private Long userId;
    private Integer rating;
    private String title;
    private String body;

}
