/*
 * JPA entity in the review table holding a titled, rated text review that belongs to a
 * ModuleHubEntity and its author, both loaded lazily.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "review")
public class ReviewEntity extends UpdatableEntity {

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    private ModuleHubEntity moduleHub;

    @Getter
    @Setter
    private String body;

    @Getter
    @Setter
    private String title;

    /**
     * A primitive int, so an unset rating reads as 0 rather than null, and no range is enforced
     * here.
     */
    @Getter
    @Setter
    private int rating;

    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private UserEntity createdBy;
}
