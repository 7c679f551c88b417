/*
 * Defines one OpenAPI group for the handlers under the base package. It sets the document title
 * and version, and adds schemas for step property classes and thread statistics models. It also
 * appends the HTTP method to every operation id. Springdoc calls the two customizers while
 * building the document, so schemas found by classpath scan appear even if no endpoint references
 * them.
 */
package at.lorrorix.flowy.admin.configs;

import at.lorrorix.flowy.core.instance.models.ProcessingThreadsStats;
import at.lorrorix.flowy.core.instance.models.ThreadsStats;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.info.Info;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.web.method.HandlerMethod;

/**
 * Declares the same header that HttpSessionConfig reads the session id from, so the API docs can
 * send it.
 */
@SecurityScheme(name = "X-Auth-Token", type = SecuritySchemeType.APIKEY, in = SecuritySchemeIn.HEADER)
@Configuration
class SpringDocConfig {

    private static final String BASE_FLOWY_PACKAGE = "at.lorrorix.flowy";
    private static final String STEPS_PROPERTIES_PACKAGE = "at.lorrorix.flowy.core.models.steps.properties";

    private static final String API_VERSION = "1.107";
    private static final String FLOWY_API = "Flowy API";

    @Bean
    GroupedOpenApi api() {
        return GroupedOpenApi.builder()
                .group(FLOWY_API)
                .packagesToScan(BASE_FLOWY_PACKAGE)
                .addOpenApiCustomizer(this::customizeOpenApi)
                .addOperationCustomizer(this::customizeOperation)
                .build();
    }

    private void customizeOpenApi(final OpenAPI customizer) {
        customizer.info(new Info().title(FLOWY_API).version(API_VERSION));

        getAdditionalModels().forEach(model -> {
            // Resolves each class into its schema and registers it under the schema's name; two
            // classes with the same name would overwrite each other.
            final var resolvedSchema = ModelConverters.getInstance().readAllAsResolvedSchema(model);
            customizer.schema(resolvedSchema.schema.getName(), resolvedSchema.schema);
        });
    }

    private List<AnnotatedType> getAdditionalModels() {
        // Passing false turns off the default component-annotation filter, so the match-all regex
        // filter below is what lets every scanned class in.
        final var provider = new ClassPathScanningCandidateComponentProvider(false);

        provider.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*")));
        // Enums are skipped, leaving only the property model classes.
        final var models = provider.findCandidateComponents(STEPS_PROPERTIES_PACKAGE).stream()
                .map(this::getClassName)
                .filter(c -> !c.isEnum())
                .map(AnnotatedType::new)
                .collect(Collectors.toList());

        // These stats models live outside the scanned package, so they are added by hand.
        models.add(new AnnotatedType(ProcessingThreadsStats.class));
        models.add(new AnnotatedType(ThreadsStats.class));

        return models;
    }

    private Operation customizeOperation(final Operation operation, final HandlerMethod handlerMethod) {
        // Takes the simple name of a Spring mapping annotation on the handler; if more than one
        // name ends in Mapping, findAny may return any of them.
        final var mappingAnnotation = Arrays.stream(handlerMethod.getMethod().getAnnotations())
                .map(a -> a.annotationType().getSimpleName())
                .filter(a -> a.endsWith("Mapping"))
                .findAny();
        // For example, operation id getUser with @GetMapping becomes getUserUsingGET, and with
        // @RequestMapping it becomes getUserUsingREQUEST.
        mappingAnnotation.ifPresent(a -> operation.setOperationId(
                operation.getOperationId() + "Using" + a.replace("Mapping", "").toUpperCase()));
        return operation;
    }

    @SneakyThrows
    private Class<?> getClassName(final BeanDefinition beanDefinition) {
        // A class that cannot be loaded throws ClassNotFoundException unchecked, which aborts
        // building the document.
        return Class.forName(beanDefinition.getBeanClassName());
    }

}
