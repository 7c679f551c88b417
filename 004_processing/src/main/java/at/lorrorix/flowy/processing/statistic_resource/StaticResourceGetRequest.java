package at.lorrorix.flowy.processing.statistic_resource;

import lombok.Getter;
import lombok.Setter;

/**
 * Query parameters of GET /static-resource. The name is checked by the service, which answers 400
 * for a null or empty name.
 */
@Getter
@Setter
public class StaticResourceGetRequest {

    private String name;
}
