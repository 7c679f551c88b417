/*
 * Response wrapper that bundles one page of items with its MetaPageResponse metadata.
 */
package at.lorrorix.flowy.admin.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.data.domain.Page;

@Getter
@AllArgsConstructor
public final class PageResponse<T> {
    private final MetaPageResponse meta;
    private final List<T> items;

    public PageResponse(final Page<T> page) {
        meta = new MetaPageResponse(page);
        items = page.getContent();
    }

    /**
     * pageNumber is passed on as given, without the +1 that the Page constructor applies, so
     * callers supply a one-based number themselves.
     */
    public PageResponse(final int pageNumber, final long pageSize, final long totalItems, final List<T> items) {
        meta = new MetaPageResponse(pageNumber, pageSize, totalItems);
        this.items = items;
    }
}
