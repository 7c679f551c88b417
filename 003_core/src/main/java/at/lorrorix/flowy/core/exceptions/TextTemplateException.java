/*
 * Reports a text template that was not found, with its name shown in brackets.
 */
package at.lorrorix.flowy.core.exceptions;

public class TextTemplateException extends RuntimeException {

    public TextTemplateException(final String templateName) {
        super("Text template [%s] was not found".formatted(templateName));
    }

}
