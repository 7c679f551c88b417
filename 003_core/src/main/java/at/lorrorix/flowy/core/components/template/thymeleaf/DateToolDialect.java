/*
 * Thymeleaf dialect that exposes a Dates expression object as #dateTool, so Thymeleaf templates
 * can format dates under the same name that the other engines use. Thymeleaf asks the dialect for
 * its factory, and the factory builds the object from the current template context's locale.
 */
package at.lorrorix.flowy.core.components.template.thymeleaf;

import java.util.Set;

import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.dialect.AbstractDialect;
import org.thymeleaf.dialect.IExpressionObjectDialect;
import org.thymeleaf.expression.Dates;
import org.thymeleaf.expression.IExpressionObjectFactory;

public class DateToolDialect extends AbstractDialect implements IExpressionObjectDialect {

    private final IExpressionObjectFactory objectFactory = new DateToolExpressionObjectFactory();

    public DateToolDialect() {
        super("dateTool");
    }

    @Override
    public IExpressionObjectFactory getExpressionObjectFactory() {
        return objectFactory;
    }



    /**
     * The name set, buildObject and isCacheable must stay in step. A name listed in the set but
     * not handled in buildObject would resolve to null.
     */
    private static class DateToolExpressionObjectFactory implements IExpressionObjectFactory {

        private static final Set<String> ALL_EXPRESSION_OBJECT_NAMES =
            Set.of("dateTool");

        @Override
        public Set<String> getAllExpressionObjectNames() {
            return ALL_EXPRESSION_OBJECT_NAMES;
        }

        @Override
        public Object buildObject(final IExpressionContext context, final String expressionObjectName) {
            if ("dateTool".equals(expressionObjectName)) {
                // Dates is built with the locale of the executing template, so month names and
                // default formats follow that locale.
                return new Dates(context.getLocale());
            }
            return null;
        }

        @Override
        public boolean isCacheable(final String expressionObjectName) {
            // Marking it cacheable lets Thymeleaf reuse one Dates instance within a template
            // execution instead of building one for each expression.
            return "dateTool".equals(expressionObjectName);
        }

    }

}
