/*
 * Builds a Swagger 2 API description as a JSON string for one module's REST triggers. swagger
 * loads the module, gathers the names of its TRIGGER_REST resources, loads those triggers sorted
 * by name, and createSwagger fills one shared Swagger object. The host and base path come from the
 * frontend global settings and the info block from the module. Each trigger then adds a tag, an
 * operation under its URL and method, and parameters drawn from the fields of its linked
 * validation rules. Body fields are merged into named definitions in the shared definitions map,
 * which body parameters and nested properties point to by reference.
 */
package at.lorrorix.flowy.admin.features.module.services;

import at.lorrorix.flowy.admin.features.module.jackson.OperationMixin;
import at.lorrorix.flowy.admin.features.module.jackson.RefModelMixin;
import at.lorrorix.flowy.admin.features.module.jackson.RefPropertyMixin;
import at.lorrorix.flowy.admin.features.validation_rule.ValidationRuleAdminRepository;
import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.models.RuleValue;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.AbstractNumericProperty;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FileProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ModuleSwaggerService {

    /**
     * Matches Parameter.getIn() of a body parameter, and is used when looking for an existing body
     * parameter in a path's list.
     */
    private static final String BODY_PARAMETER_TYPE = "body";

    private final ModuleRepository moduleRepository;
    private final TriggerRestRepository triggerRestRepository;
    private final ValidationRuleAdminRepository validationRuleRepository;
    private final FrontendGlobalSettingManager frontendGlobalSettingManager;
    private final ObjectMapper objectMapper;

    /**
     * Throws not-found both when no module has the id and when the module has no REST trigger
     * resources. SneakyThrows lets the checked JSON write exception escape unchecked.
     */
    @SneakyThrows
    @Transactional
    public String swagger(final long id) {
        var moduleEntity = moduleRepository
                .findById(id)
                .orElseThrow(() -> new HttpNotFoundException(ResourceType.MODULE, id));
        // Collecting into a set collapses duplicate resource names, so each trigger is queried
        // once.
        var triggerIds =
                moduleEntity.getResources().stream().filter(r -> ResourceType.TRIGGER_REST.equals(r.getType())).map(ResourceName::getName).collect(Collectors.toSet());
        if (triggerIds.isEmpty()) {
            throw new HttpNotFoundException(ResourceType.MODULE, id);
        }
        // Sorting by name fixes the order of tags and decides which trigger wins when two share a
        // URL and method.
        var triggers = triggerRestRepository.findByNameIn(triggerIds).stream()
                .sorted(Comparator.comparing(ResourceEntity::getName))
                .toList();
        var swagger = createSwagger(moduleEntity, triggers);
        return customizeObjectMapper().writeValueAsString(swagger);
    }

    /**
     * The tag list, path map and definitions map are created up front because the per-trigger
     * steps only add to them. Within each trigger the order matters: prepareParameters looks up
     * the path and operation that preparePath has just stored under the trigger URL.
     */
    private Swagger createSwagger(final ModuleEntity moduleEntity, final List<TriggerRestEntity> triggers) {
        var swagger = new Swagger();
        prepareHost(swagger);
        prepareInfo(swagger, moduleEntity);
        swagger.setTags(new ArrayList<>());
        swagger.setPaths(new HashMap<>());
        swagger.setDefinitions(new HashMap<>());
        triggers.forEach(trigger -> {
            prepareTag(swagger, trigger);
            preparePath(swagger, trigger);
            prepareParameters(swagger, trigger);
        });
        return swagger;
    }

    /**
     * The scheme is stripped, the text before the first slash becomes the host, and the rest
     * becomes the base path without trailing slashes. Example: "srv/api//" gives host "srv", slash
     * at 3, and base path "/api//" trimmed to "/api". For "srv/" the slash is the last character,
     * so no base path is set.
     */
    private void prepareHost(final Swagger swagger) {
        var values = frontendGlobalSettingManager.getValues();
        var address = values.getBaseUrlRest().replace("https://", "").replace("http://", "");
        var slash = address.indexOf('/');
        var host = slash < 0 ? address : address.substring(0, slash);
        swagger.host(host);
        if (slash >= 0 && slash < address.length() - 1) {
            swagger.basePath(address.substring(slash).replaceAll("/+$", ""));
        }
    }

    private void prepareInfo(final Swagger swagger, final ModuleEntity moduleEntity) {
        var info = new Info();
        info.version(moduleEntity.getVersion()).title(moduleEntity.getName());
        swagger.info(info);
    }

    /**
     * Adds one tag per trigger. Its name matches the tag that prepareOperation puts on the
     * trigger's operation, which links the two.
     */
    private void prepareTag(final Swagger swagger, final TriggerRestEntity trigger) {
        swagger.getTags().add(new Tag().name(trigger.getName()).description(trigger.getComment()));
    }

    /**
     * Several triggers may share a URL with different methods, so an existing Path gets one more
     * method. The method name is lowercased because the swagger Path.set dispatches on lowercase
     * verb names. A second trigger with the same URL and method replaces the earlier operation.
     * The path-level parameter list starts empty because prepareBodyParameter streams over it.
     */
    private void preparePath(final Swagger swagger, final TriggerRestEntity trigger) {
        var operation = prepareOperation(trigger.getName());
        var method = trigger.getMethod().name().toLowerCase();
        if (swagger.getPaths().containsKey(trigger.getUrl())) {
            swagger.getPaths().get(trigger.getUrl()).set(method, operation);
        } else {
            var path = new Path().set(method, operation);
            path.setParameters(new ArrayList<>());
            swagger.getPaths().put(trigger.getUrl(), path);
        }
    }

    /**
     * The trigger name serves as tag, summary and operation id. Five fixed responses are keyed by
     * status code and described by the enum name, for example 200 with "OK".
     */
    private Operation prepareOperation(final String triggerName) {
        var operation = new Operation().tag(triggerName).summary(triggerName).operationId(triggerName);
        operation.response(HttpStatus.OK.value(), new Response().description(HttpStatus.OK.name()));
        operation.response(HttpStatus.UNAUTHORIZED.value(), new Response().description(HttpStatus.UNAUTHORIZED.name()));
        operation.response(HttpStatus.METHOD_NOT_ALLOWED.value(), new Response().description(HttpStatus.METHOD_NOT_ALLOWED.name()));
        operation.response(HttpStatus.NOT_IMPLEMENTED.value(), new Response().description(HttpStatus.NOT_IMPLEMENTED.name()));
        operation.response(HttpStatus.INTERNAL_SERVER_ERROR.value(), new Response().description(HttpStatus.INTERNAL_SERVER_ERROR.name()));
        return operation;
    }

    /**
     * Each field of each linked rule, both its own fields and those of included rules, yields at
     * most one parameter of the kind given by the link type. The operation is found by mapping the
     * trigger's method name onto the swagger HttpMethod enum with the same constant name. A
     * parameter whose name is already on the operation is dropped, so the first one wins. For
     * example, if two rules both define a query field "page", only the first is added.
     */
    private void prepareParameters(final Swagger swagger, final TriggerRestEntity trigger) {
        trigger.getValidationRules().forEach(vr -> {
            getRuleFieldStream(vr).forEach(ruleField -> {
                var parameterOptional = switch (vr.getType()) {
                    case QUERY_PARAMS -> prepareQueryParameter(ruleField);
                    case HEADERS -> prepareHeaderParameter(ruleField);
                    case BODY -> {
                        var bodyName = prepareModelName(vr.getValidationRuleName());
                        yield prepareBodyParameter(swagger, ruleField, trigger.getUrl(), bodyName);
                    }
                    case PATH_VARIABLES -> preparePathParameter(ruleField);
                };
                if (parameterOptional.isPresent()) {
                    var parameter = parameterOptional.get();
                    var parameters = swagger.getPaths().get(trigger.getUrl()).getOperationMap().get(HttpMethod.valueOf(trigger.getMethod().name())).getParameters();
                    if (parameters.stream().noneMatch(p -> p.getName().equals(parameter.getName()))) {
                        parameters.add(parameter);
                    }
                }
            });
        });
    }

    /**
     * orElseThrow raises NoSuchElementException when no rule has the linked name, which aborts the
     * whole generation. A rule without includes contributes only its own fields.
     */
    private Stream<RuleField> getRuleFieldStream(TriggerValidationRuleEntity validationRule) {
        // The link holds the rule by name.
        var rule = validationRuleRepository.findByName(validationRule.getValidationRuleName()).orElseThrow();
        if (rule.getIncludes() == null) {
            return rule.getFields().stream();
        }
        return Stream.concat(rule.getFields().stream(), getParentRuleFieldStream(rule));
    }


    /**
     * Included rules are fetched by name, and names with no matching rule are skipped. Only the
     * fields of the included rules are used, not their own includes.
     */
    private Stream<RuleField> getParentRuleFieldStream(final ValidationRuleEntity validationRule) {
        // Wrapping the names in a HashSet removes duplicate include names before the query.
        return validationRuleRepository.findByNameIn(new HashSet<>(validationRule.getIncludes()))
                .stream()
                .flatMap(cf -> cf.getFields().stream());
    }

    /**
     * Splits on runs of non-word characters and upper-cases the first letter of each piece.
     * Example: "user-address rule" becomes "User", "Address", "Rule", joined as "UserAddressRule".
     * A name that is empty or starts with a non-word character yields an empty piece, and
     * substring(0, 1) throws on it.
     */
    private String prepareModelName(final String validationRuleName) {
        return Arrays.stream(validationRuleName.split("\\W+"))
                .map(n -> n.substring(0, 1).toUpperCase() + n.substring(1))
                .collect(Collectors.joining());
    }

    /**
     * A field counts as required only when isRequired is exactly TRUE, so null means optional. For
     * an ARRAY field with a generic sub-type, that sub-type becomes the item property.
     */
    private Optional<Parameter> prepareQueryParameter(final RuleField ruleField) {
        var property = prepareProperty(ruleField.getDataType().name());
        var parameter = new QueryParameter().property(property);
        parameter.setName(ruleField.getName());
        parameter.setDescription(ruleField.getName());
        parameter.setRequired(Boolean.TRUE.equals(ruleField.getIsRequired()));
        if (DataType.ARRAY.equals(ruleField.getDataType()) && Objects.nonNull(ruleField.getGenericSubType())) {
            parameter.setItems(prepareProperty(ruleField.getGenericSubType().name()));
        }
        return Optional.of(parameter);
    }

    /**
     * Built like a query parameter, but without the array item handling.
     */
    private Optional<Parameter> prepareHeaderParameter(final RuleField ruleField) {
        var property = prepareProperty(ruleField.getDataType().name());
        var parameter = new HeaderParameter().property(property);
        parameter.setName(ruleField.getName());
        parameter.setDescription(ruleField.getName());
        parameter.setRequired(Boolean.TRUE.equals(ruleField.getIsRequired()));
        return Optional.of(parameter);
    }

    /**
     * The field is merged into the named model before the check, so every body field reaches the
     * definition even when no new parameter is returned. The duplicate check reads the path-level
     * list, not the operation's list. The parameter refers to the model through a RefModel and is
     * always required.
     */
    private Optional<Parameter> prepareBodyParameter(final Swagger swagger,
                                                     final RuleField ruleField,
                                                     final String url,
                                                     final String modelName) {
        prepareModel(swagger, ruleField, modelName);
        var notCreated = swagger.getPaths().get(url).getParameters().stream()
                .noneMatch(p -> p.getIn().equals(BODY_PARAMETER_TYPE) && p.getName().equals(modelName));
        if (notCreated) {
            var parameter = new BodyParameter().schema(new RefModel(modelName));
            parameter.setName(modelName);
            parameter.setDescription(modelName);
            parameter.setRequired(true);
            return Optional.of(parameter);
        }
        return Optional.empty();
    }

    /**
     * Gets or creates the definition under this name, so all body fields of one rule build up a
     * single model. The cast holds because only this method adds definitions. A later field with
     * the same name replaces the earlier property in the model.
     */
    private void prepareModel(final Swagger swagger, final RuleField ruleField, final String bodyName) {
        ModelImpl definition;
        if (Objects.isNull(swagger.getDefinitions().get(bodyName))) {
            definition = new ModelImpl();
            definition.setTitle(bodyName);
            swagger.getDefinitions().put(bodyName, definition);
        } else {
            definition = (ModelImpl) swagger.getDefinitions().get(bodyName);
        }
        var property = prepareModelProperty(swagger, ruleField);
        definition.addProperty(ruleField.getName(), property);
        if (Boolean.TRUE.equals(ruleField.getIsRequired())) {
            definition.addRequired(ruleField.getName());
        }
    }

    /**
     * Always marked required, whatever isRequired says.
     */
    private Optional<Parameter> preparePathParameter(final RuleField ruleField) {
        var property = prepareProperty(ruleField.getDataType().name());
        var parameter = new PathParameter().property(property);
        parameter.setName(ruleField.getName());
        parameter.setDescription(ruleField.getName());
        parameter.setRequired(true);
        return Optional.of(parameter);
    }

    /**
     * Starts from the plain property for the data type, then applies the field's rules. Each cast
     * matches the type prepareProperty returns for that data type. An unknown data type gives
     * null, and the rule handling is skipped. ARRAY and OBJECT fields that name a rule turn that
     * rule's fields into a definition through prepareModel, which calls back into this method, so
     * nested objects produce nested definitions.
     */
    private Property prepareModelProperty(final Swagger swagger, final RuleField ruleField) {
        var property = prepareProperty(ruleField.getDataType().name());
        if (Objects.nonNull(property)) {
            switch (ruleField.getDataType()) {
                case NUMBER:
                case DOUBLE:
                    var doubleProperty = (DoubleProperty) property;
                    prepareNumberValuePropertyRules(ruleField.getRules(), doubleProperty);
                    break;
                case INTEGER:
                    var integerProperty = (IntegerProperty) property;
                    prepareNumberValuePropertyRules(ruleField.getRules(), integerProperty);
                    break;
                case STRING:
                    var stringProperty = (StringProperty) property;
                    prepareStringPropertyRules(ruleField.getRules(), stringProperty);
                    break;
                case ARRAY:
                    var arrayProperty = (ArrayProperty) property;
                    prepareArraySizePropertyRules(ruleField.getRules(), arrayProperty);
                    // Array items become a model reference only when both a sub-type and a
                    // validation rule name are set. Otherwise items stay unset.
                    if (ruleField.getGenericSubType() != null && ruleField.getValidationRuleName() != null) {
                        validationRuleRepository.findByName(ruleField.getValidationRuleName()).ifPresent(v -> {
                            var modelName = prepareModelName(v.getName());
                            // Only the referenced rule's own fields go into the model, not the
                            // fields of its includes.
                            v.getFields().forEach(f -> prepareModel(swagger, f, modelName));
                            var refProperty = new RefProperty(modelName);
                            arrayProperty.setItems(refProperty);
                        });
                    }
                    break;
                case OBJECT:
                    // Without a validation rule name this case falls through to default and keeps
                    // the plain ObjectProperty. If the name is not found, a RefProperty with no
                    // $ref is returned.
                    if (ruleField.getValidationRuleName() != null) {
                        var objectProperty = new RefProperty();
                        validationRuleRepository.findByName(ruleField.getValidationRuleName()).ifPresent(v -> {
                            var modelName = prepareModelName(v.getName());
                            v.getFields().forEach(f -> prepareModel(swagger, f, modelName));
                            // The model name is derived from the stored rule name, the same way as
                            // for body models, so the reference matches the key in the definitions
                            // map.
                            objectProperty.set$ref(modelName);
                        });
                        return objectProperty;
                    }
                default:
                    break;
            }
        }
        return property;
    }

    /**
     * Maps a data type name to a new swagger property. NUMBER and DOUBLE both map to a double
     * property, and the two file types map to a file property. Any other name gives null.
     */
    private Property prepareProperty(final String dataType) {
        return switch (dataType) {
            case "STRING" -> new StringProperty();
            case "OBJECT" -> new ObjectProperty();
            case "ARRAY" -> new ArrayProperty();
            case "NUMBER", "DOUBLE" -> new DoubleProperty();
            case "INTEGER" -> new IntegerProperty();
            case "BOOLEAN" -> new BooleanProperty();
            case "LONG" -> new LongProperty();
            case "FILE_XML", "FILE_JSON" -> new FileProperty();
            case "TIMESTAMP" -> new DateTimeProperty();
            default -> null;
        };
    }

    /**
     * MIN_VALUE and MAX_VALUE values are cast to Integer, so a stored value of another type throws
     * ClassCastException. Other rule types are ignored. Example: MIN_VALUE 1 sets minimum 1.
     */
    private void prepareNumberValuePropertyRules(final List<RuleValue> values, final AbstractNumericProperty property) {
        values.forEach(rv -> {
            if (RuleType.MIN_VALUE.equals(rv.getType())) {
                property.minimum(BigDecimal.valueOf((Integer) rv.getValue()));
            } else if (RuleType.MAX_VALUE.equals(rv.getType())) {
                property.maximum(BigDecimal.valueOf((Integer) rv.getValue()));
            }
        });
    }

    /**
     * Length values must be Integer and REGEX values String. Rule types without a case, such as
     * MIN_VALUE, are ignored.
     */
    private void prepareStringPropertyRules(final List<RuleValue> ruleValues, final StringProperty property) {
        ruleValues.forEach(rv -> {
            switch (rv.getType()) {
                case MIN_LENGTH -> property.setMinLength((Integer) rv.getValue());
                case MAX_LENGTH -> property.setMaxLength((Integer) rv.getValue());
                case REGEX -> property.setPattern((String) rv.getValue());
            }
        });
    }

    /**
     * MIN_SIZE and MAX_SIZE map to minItems and maxItems and must hold Integer values. Other types
     * are ignored.
     */
    private void prepareArraySizePropertyRules(final List<RuleValue> ruleValues, final ArrayProperty property) {
        ruleValues.forEach(rv -> {
            if (RuleType.MIN_SIZE.equals(rv.getType())) {
                property.setMinItems((Integer) rv.getValue());
            } else if (RuleType.MAX_SIZE.equals(rv.getType())) {
                property.setMaxItems((Integer) rv.getValue());
            }
        });
    }

    /**
     * Copies the injected mapper so these settings don't affect its other users. Because of
     * NON_NULL, unset fields such as a missing base path are left out of the JSON. The mixins
     * change how operations and reference types are written.
     */
    private ObjectMapper customizeObjectMapper() {
        return objectMapper.copy()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .addMixIn(Operation.class, OperationMixin.class)
                .addMixIn(RefProperty.class, RefPropertyMixin.class)
                .addMixIn(RefModel.class, RefModelMixin.class);
    }
}
