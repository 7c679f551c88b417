/*
 * Empty serializable base that the PDF step field classes extend.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class BasePdfFields implements Serializable {}
