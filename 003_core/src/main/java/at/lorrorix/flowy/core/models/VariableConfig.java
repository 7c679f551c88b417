/*
 * Settings for a variable: whether it uses HTML format, and an example value of any type. Equality
 * compares both fields.
 */
package at.lorrorix.flowy.core.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public final class VariableConfig implements Serializable {

    private boolean htmlFormat;

    private Object example;

}
