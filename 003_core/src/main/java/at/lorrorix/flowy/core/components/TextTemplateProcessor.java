/*
 * Renders stored text templates into final text. The name-based process fetches the cached
 * template and adds frontend settings and translations for the request or default locale to the
 * caller's variable map. It then formats floating-point values for the locale and hands over to
 * the engine-based process. That method strips '$.' from variable names, applies per-variable
 * formatting, expands nested template tags recursively, inlines repository static resources as
 * HTML fragments, and lets the engine from TemplateEngineFactory fill in the variables.
 */
package at.lorrorix.flowy.core.components;

import static java.util.Locale.forLanguageTag;
import static java.util.regex.Matcher.quoteReplacement;

import at.lorrorix.flowy.core.cache.models.TextTemplateCache;
import at.lorrorix.flowy.core.cache.services.GlobalTextTranslationCacheCoreService;
import at.lorrorix.flowy.core.cache.services.TextTemplateCacheCoreService;
import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.entities.StaticResourceEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.enums.TemplateEngineType;
import at.lorrorix.flowy.core.exceptions.TextTemplateException;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.globalsettings.models.FrontendGlobalSettingValues;
import at.lorrorix.flowy.core.models.VariableConfig;
import at.lorrorix.flowy.core.repositories.StaticResourceRepository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TextTemplateProcessor {

  /**
   * At least one integer digit, up to eleven fraction digits, no trailing zeros and no grouping:
   * 2.50 becomes '2.5', 1234.0 becomes '1234'.
   */
  private static final String DECIMAL_PATTERN = "0.###########";

  private final ObjectMapper objectMapper;
  private final StaticResourceRepository staticResourceRepository;
  private final FrontendGlobalSettingManager frontendGlobalSettingManager;
  private final TemplateEngineFactory templateEngineFactory;
  private final TextTemplateCacheCoreService textTemplateCacheService;
  private final GlobalTextTranslationCacheCoreService textTranslationCacheCoreService;

  /**
   * Throws TextTemplateException when the name is not cached. The variables map is modified in
   * place, gaining new entries and formatted numbers, so it must be mutable and the caller sees
   * the changes.
   */
  public String process(
      final String templateName,
      final Map<String, Object> variables,
      final String locale
  ) {
    final TextTemplateCache textTemplateCache =
        textTemplateCacheService.get(templateName)
            .orElseThrow(() -> new TextTemplateException(templateName));

    final Map<String, Object> frontendVariables = findFrontendVariables();
    // Frontend settings overwrite caller variables of the same key, and the translations added
    // below overwrite both.
    variables.putAll(frontendVariables);

    final var defaultLocale =
        frontendGlobalSettingManager.getValues().getDefaultLocale();

    // The returned list is extended and sorted below, so it must be mutable.
    final var translations =
        textTranslationCacheCoreService.get(
            locale,
            defaultLocale
        );

    // Template-specific translations for the request locale or the default locale are appended
    // after the global ones. Later entries overwrite earlier entries of the same name in the
    // variables, so the request locale's entries are moved last (a stable sort): the default
    // locale only fills the names the request locale lacks.
    translations
        .addAll(textTemplateCache
            .getTextTranslations()
            .stream()
            .filter(t -> t.getLanguage().equals(locale) || t.getLanguage().equals(defaultLocale))
            .toList());
    translations.sort(Comparator.comparing(t -> t.getLanguage().equals(locale)));

    // Entries are put in list order, so with default 'en' greeting 'Hello' and request 'de'
    // greeting 'Hallo', the variable ends as 'Hallo'.
    translations
        .forEach(t -> variables.put(
            t.getName(),
            t.getText()
        ));

    // Runs after all merging, so any Double or Float from the caller or the settings becomes a
    // locale-formatted string before the engine sees it.
    prepareDoubleVariables(
        variables,
        locale
    );

    return process(
        textTemplateCache.getEngine(),
        textTemplateCache.getBody(),
        variables,
        textTemplateCache.getVariableConfigs()
    );
  }

  /**
   * Works on a copy of the variables, so the map passed in is left unchanged; variableConfigs may
   * be null, in which case values pass through as they are.
   */
  @NonNull
  public String process(
      @NonNull final TemplateEngineType engine,
      @NonNull final String templateBody,
      @NonNull final Map<String, Object> variables,
      final Map<String, VariableConfig> variableConfigs
  ) {

    final var replacedVariables = new HashMap<String, Object>();

    // Every '$.' occurrence is removed from a name, so '$.order.total' becomes 'order.total',
    // while the config lookup still uses the original name. Two names that collapse to the same
    // key keep whichever is visited last.
    variables.forEach((name, value) -> replacedVariables.put(
        name.replace(
            "$.",
            ""
        ),
        prepareVariable(
            variableConfigs,
            name,
            value
        )
    ));

    final var matcher = Patterns.FLOWY_TEMPLATE_KEY.matcher(templateBody);
    var replacedTemplateBody = templateBody;

    // Tags are found in the original body but replaced in the working copy. A nested template is
    // rendered with the parent's prepared variables and configs, not configs of its own; an
    // unknown name becomes an empty string.
    while (matcher.find()) {
      final String templateTag = matcher.group();
      final String templateName = matcher.group(1);

      final var templateOptional = textTemplateCacheService.get(templateName);
      final String childContent = templateOptional.isPresent()
          ? process(
          templateOptional.get().getEngine(),
          templateOptional.get().getBody(),
          replacedVariables,
          variableConfigs
      )
          : "";

      // quoteReplacement keeps '$' and backslash characters in the child output literal instead of
      // treating them as group references.
      replacedTemplateBody = replacedTemplateBody
          .replaceAll(
              templateTag,
              quoteReplacement(childContent)
          );
    }

    // Resources are inlined after nested templates are merged, so resource tags inside child
    // templates are resolved too, and before the engine runs.
    final var replacedStaticResourcesTemplateBody = replaceStaticResources(replacedTemplateBody);

    return templateEngineFactory.get(engine).process(
        replacedStaticResourcesTemplateBody,
        replacedVariables
    );
  }

  @NonNull
  private String replaceStaticResources(
      @NonNull final String templateBody
  ) {
    // Tags without a subtag are handled before tags with one.
    var replacedTemplateBody = templateBody;
    replacedTemplateBody = prepareStaticResources(replacedTemplateBody);
    replacedTemplateBody = prepareStaticResourcesWithSubtag(replacedTemplateBody);
    return replacedTemplateBody;
  }

  @NonNull
  private String prepareStaticResources(
      @NonNull final String templateBody
  ) {
    final var matcher = Patterns.FLOWY_STATIC_RESOURCE_KEY.matcher(templateBody);
    var replacedTemplateBody = templateBody;

    while (matcher.find()) {
      final String staticResourceTag = matcher.group();
      final String staticResourceName = matcher.group(1);

      final Optional<StaticResourceEntity> staticResourceOptional =
          staticResourceRepository.findByName(staticResourceName);
      // A missing, non-active or file-less resource yields an empty string, which removes its tag
      // from the output.
      final String staticResourceContent = staticResourceOptional.isPresent() &&
          ActiveStatus.ACTIVE.equals(staticResourceOptional.get().getStatus()) &&
          staticResourceOptional.get().getFile() != null
              ? getStaticResourceContent(
              staticResourceOptional.get(),
              null
          )
              : "";
      replacedTemplateBody = replacedTemplateBody
          .replaceAll(
              staticResourceTag,
              quoteReplacement(staticResourceContent)
          );
    }

    return replacedTemplateBody;
  }

  @NonNull
  private String prepareStaticResourcesWithSubtag(
      @NonNull final String templateBody
  ) {
    final var matcher = Patterns.FLOWY_STATIC_RESOURCE_KEY_WITH_SUBTAG.matcher(templateBody);
    var replacedTemplateBody = templateBody;

    while (matcher.find()) {
      final String staticResourceTag = matcher.group();
      // Group 1 is passed on as the subtag and group 3 is the resource name.
      final String subtag = matcher.group(1);
      final String staticResourceName = matcher.group(3);

      final Optional<StaticResourceEntity> staticResourceOptional =
          staticResourceRepository.findByName(staticResourceName);
      final String staticResourceContent = staticResourceOptional.isPresent() &&
          ActiveStatus.ACTIVE.equals(staticResourceOptional.get().getStatus()) &&
          staticResourceOptional.get().getFile() != null
              ? getStaticResourceContent(
              staticResourceOptional.get(),
              subtag
          )
              : "";
      replacedTemplateBody = replacedTemplateBody
          .replaceAll(
              staticResourceTag,
              quoteReplacement(staticResourceContent)
          );
    }

    return replacedTemplateBody;
  }

  @NonNull
  private String getStaticResourceContent(
      @NonNull final StaticResourceEntity staticResource,
      final String subtag
  ) {
    // CSS, JS and HTML bytes are decoded with the platform default charset; pictures and fonts are
    // embedded as base64 data URIs.
    return switch (staticResource.getType()) {
      // The subtag is only used for pictures; the other types ignore it.
      case PICTURE -> subtag == null
          ? preparePictureResource(staticResource)
          : preparePictureResourceWithSubtag(
          staticResource,
          subtag
      );
      case CSS -> prepareCssResource(staticResource.getFile());
      case JS -> prepareJsResource(staticResource.getFile());
      case FONT -> prepareFontResource(staticResource);
      case HTML -> new String(staticResource.getFile());
    };
  }

  @NonNull
  private String preparePictureResource(
      @NonNull final StaticResourceEntity staticResource
  ) {
    return "<img src=\"data:%s;base64,%s\" alt=\"%s\"/>".formatted(
        staticResource.getContentType(),
        Base64.getEncoder().encodeToString(staticResource.getFile()),
        staticResource.getName()
    );
  }

  @NonNull
  private String preparePictureResourceWithSubtag(
      @NonNull final StaticResourceEntity staticResource,
      @NonNull final String subtag
  ) {
    // The subtag goes right after the closing quote of src with no separator, so a subtag '
    // width="80"' yields src="..." width="80" alt="...".
    return "<img src=\"data:%s;base64,%s\"%s alt=\"%s\"/>".formatted(
        staticResource.getContentType(),
        Base64.getEncoder().encodeToString(staticResource.getFile()),
        subtag,
        staticResource.getName()
    );
  }

  @NonNull
  private String prepareCssResource(final byte[] file) {
    return ("<style>\n" +
        "    %s\n" +
        "</style>").formatted(new String(file));
  }

  @NonNull
  private String prepareJsResource(final byte[] file) {
    return ("<script>\n" +
        "    %s\n" +
        "</script>").formatted(new String(file));
  }

  @NonNull
  private String prepareFontResource(
      @NonNull final StaticResourceEntity staticResource
  ) {
    // Declares a font family named after the resource, so templates refer to the font by its
    // resource name.
    return """
        <style>
            @font-face {
                font-family: '%s';
                src: url('data:%s;base64,%s') format('%s');
            }
        </style>""".formatted(
        staticResource.getName(),
        staticResource.getContentType(),
        Base64.getEncoder().encodeToString(staticResource.getFile()),
        getFontFormat(staticResource.getContentType())
    );
  }

  @NonNull
  private String getFontFormat(
      @NonNull final String contentType
  ) {
    // Maps the MIME type to the CSS format() hint; any other type, such as 'font/ttf', falls back
    // to 'truetype'.
    return switch (contentType) {
      case "font/otf" -> "opentype";
      case "font/woff" -> "woff";
      case "font/woff2" -> "woff2";
      case "application/vnd.ms-fontobject" -> "embedded-opentype";
      case "image/svg+xml" -> "svg";
      default -> "truetype";
    };
  }

  private void prepareDoubleVariables(
      @NonNull final Map<String, Object> variables,
      final String locale
  ) {
    // A null locale uses English symbols; otherwise the language tag picks the decimal separator,
    // e.g. 2.5 renders as '2,5' for 'de'. Integer values and other types stay untouched.
    final var format = new DecimalFormat(
        DECIMAL_PATTERN,
        DecimalFormatSymbols.getInstance(locale == null ? Locale.ENGLISH : forLanguageTag(locale))
    );
    variables.replaceAll((key, value) -> {
      if (value instanceof Double || value instanceof Float) {
        return format.format(value);
      }
      return value;
    });
  }

  /**
   * Keys are built from the setting type's string form, an underscore and the property name.
   */
  private Map<String, Object> findFrontendVariables() {

    final FrontendGlobalSettingValues frontendGlobalSettingValues =
        frontendGlobalSettingManager.getValues();

    // Jackson turns the settings object into a map of its properties. Null values are filtered out
    // because Collectors.toMap throws on null values; the fixed prefix keeps keys unique.
    final Map<String, Object> frontendSettingMap = objectMapper.convertValue(
        frontendGlobalSettingValues,
        new TypeReference<>() {
        }
    );

    return frontendSettingMap
        .entrySet().stream()
        .filter(entry -> Objects.nonNull(entry.getValue()))
        .collect(
            Collectors.toMap(
                x -> GlobalSettingType.FRONTEND + "_" + x.getKey(),
                Entry::getValue
            )
        );
  }

  /**
   * Only String values with a config under the name, or under the name prefixed with '$.', are
   * changed, and the exact name wins when both exist. The '$.' form matters for nested templates,
   * which receive already stripped names. With HTML format on, every newline becomes '<br>', so
   * two lines become 'line1<br>line2'.
   */
  private Object prepareVariable(
      final Map<String, VariableConfig> variableConfigs,
      @NonNull final String key,
      @NonNull final Object value
  ) {
    if (
        variableConfigs == null ||
            variableConfigs.isEmpty() ||
            !(value instanceof String valueString) ||
            (!variableConfigs.containsKey(key) && !variableConfigs.containsKey("$." + key))
    ) {
      return value;
    }

    final VariableConfig variableConfig = variableConfigs.containsKey(key)
        ? variableConfigs.get(key)
        : variableConfigs.get("$." + key);
    if (variableConfig.isHtmlFormat()) {
      return valueString.replace(
          "\n",
          "<br>"
      );
    }
    return value;
  }
}
