/*
 * Query parameters for a storage search: optional boxed process id and key filters on top of the
 * fields inherited from OrderRequest.
 */
package at.lorrorix.flowy.admin.features.storage.requests;

import at.lorrorix.flowy.admin.requests.OrderRequest;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class StorageSearchRequest extends OrderRequest {

    private Long processId;
    private String key;
}
