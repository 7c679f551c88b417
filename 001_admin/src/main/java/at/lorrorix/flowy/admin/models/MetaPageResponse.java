/*
 * Pagination metadata with a one-based page number, built either from a Spring Data Page or from
 * explicit counts.
 */
package at.lorrorix.flowy.admin.models;

import lombok.Getter;

import org.springframework.data.domain.Page;

@Getter
public final class MetaPageResponse {
    private final int pageNumber;
    private final int totalPages;
    private final long totalItems;

    public <T> MetaPageResponse(final Page<T> page) {
        // Spring Data page numbers are zero-based, so index 0 is reported as page 1.
        pageNumber = page.getNumber() + 1;
        totalPages = page.getTotalPages();
        totalItems = page.getTotalElements();
    }

    public MetaPageResponse(final int pageNumber, final long pageSize, final long totalItems) {
        this.pageNumber = pageNumber;
        // Rounds up, so 25 items at page size 10 give 3 pages.
        totalPages = (int) Math.ceil((double) totalItems / pageSize);
        this.totalItems = totalItems;
    }
}
