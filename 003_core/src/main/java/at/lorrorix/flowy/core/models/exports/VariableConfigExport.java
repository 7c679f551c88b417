/*
 * Plain holder for a variable's HTML-format flag and an example value of any type.
 */
package at.lorrorix.flowy.core.models.exports;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VariableConfigExport {

    private boolean htmlFormat;

    private Object example;

}
