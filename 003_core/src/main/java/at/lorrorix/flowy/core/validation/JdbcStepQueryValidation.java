/*
 * Validates a JDBC step's SQL against the statement kind its action declares, using JSqlParser
 * feature validation. The action picks an allowed feature set, and JSON path references in the
 * query become ? parameters. The parser then reports any feature outside that set. CUSTOM actions
 * skip parsing entirely. On failure the default message is replaced by one that names the action
 * and the query.
 */
package at.lorrorix.flowy.core.validation;

import at.lorrorix.flowy.core.models.steps.properties.JdbcStepProperties;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

import net.sf.jsqlparser.parser.feature.Feature;
import net.sf.jsqlparser.util.validation.Validation;
import net.sf.jsqlparser.util.validation.feature.FeaturesAllowed;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.lang.NonNull;

public final class JdbcStepQueryValidation
        implements ConstraintValidator<JdbcStepQueryConstraint, JdbcStepProperties> {

    @Override
    public boolean isValid(final JdbcStepProperties jdbcStepProperties, final ConstraintValidatorContext context) {
        final FeaturesAllowed featuresAllowed;
        switch (jdbcStepProperties.getAction()) {
            case SELECT -> featuresAllowed = FeaturesAllowed.SELECT;
            case INSERT -> featuresAllowed = FeaturesAllowed.INSERT;
            case UPDATE -> featuresAllowed = FeaturesAllowed.UPDATE;
            case DELETE -> featuresAllowed = FeaturesAllowed.DELETE;
            case CUSTOM -> {
                return true;
            }
            // Any other action is rejected with the annotation's default message, because
            // prepareMessage is not called on this path.
            default -> {
                return false;
            }
        }

        final String preparedQuery = prepareQuery(jdbcStepProperties);
        // A copy of the chosen set is extended with JDBC parameters, LIKE expressions, set
        // operations and VALUES before the prepared query is checked.
        final var validation = new Validation(List.of(featuresAllowed.copy()
                .add(Feature.jdbcParameter).add(Feature.exprLike).add(Feature.setOperation).add(Feature.values)), preparedQuery);
        final var hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
        try {
            final var errors = validation.validate();
            if (errors.isEmpty()) {
                return true;
            }
            prepareMessage(jdbcStepProperties, hibernateContext);
            return false;
        } catch (final NullPointerException e) {
            prepareMessage(jdbcStepProperties, hibernateContext);
            return false;
        }
    }

    private void prepareMessage(
            @NonNull final JdbcStepProperties jdbcStepProperties,
            @NonNull final HibernateConstraintValidatorContext hibernateContext
    ) {
        hibernateContext.disableDefaultConstraintViolation();
        // Action and query are passed as expression variables rather than concatenated into the
        // template, so characters in the query are not read as template syntax.
        hibernateContext.addExpressionVariable("action", jdbcStepProperties.getAction())
                .addExpressionVariable("query", jdbcStepProperties.getQuery())
                .buildConstraintViolationWithTemplate("Required valid ${action} query, but provided: ${query}")
                .enableExpressionLanguage()
                .addConstraintViolation();
    }

    private String prepareQuery(final JdbcStepProperties jdbcStepProperties) {
        // JSON path references ($.a.b[0]) become JDBC parameters so the parser accepts them
        final var preparedQuery = jdbcStepProperties.getQuery().replaceAll("\\$\\.[\\w.\\[\\]]+", "?");
        // After substitution, a doubled f_query(?) after order by is collapsed to one before
        // parsing; for example, "order by f_query($.a) f_query($.b)" becomes "order by
        // f_query(?)".
        if (preparedQuery.contains("order by f_query(?) f_query(?)")) {
            return preparedQuery.replace("order by f_query(?) f_query(?)", "order by f_query(?)");
        }
        return preparedQuery;
    }

}
