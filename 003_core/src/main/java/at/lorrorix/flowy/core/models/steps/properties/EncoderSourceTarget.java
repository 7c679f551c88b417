/*
 * Extends SourceTarget with source and target encoding names, each checked by the custom Charset
 * constraint; equality also includes the inherited SourceTarget fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.components.Charset;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class EncoderSourceTarget extends SourceTarget {

    @Charset
    private String sourceEncoding;

    @Charset
    private String targetEncoding;

}
