package at.lorrorix.flowy.core.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Description of a module in one language, e.g. language "en".
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ModuleDescription implements Serializable {

    private String language;

    private String description;
}
