/*
 * Export form of one variable configuration: a primitive HTML-format flag, false by default, and
 * an untyped example value.
 */
package at.lorrorix.flowy.admin.features.text_template.models;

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
