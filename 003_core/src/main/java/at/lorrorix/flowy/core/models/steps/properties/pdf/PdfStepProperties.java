/*
 * Properties of a PDF step: an action plus a fields object. Jackson picks the concrete class of
 * fields from the action, read as an external type id next to fields. Class-level type info is
 * switched off, so fields is the only polymorphic part. Validation requires both values and
 * cascades into the chosen fields object.
 */
package at.lorrorix.flowy.core.models.steps.properties.pdf;

import at.lorrorix.flowy.core.enums.steps.PdfAction;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The action is also the type id that selects the class of fields.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class PdfStepProperties extends TargetObjectProperties {

    @NotNull
    private PdfAction action;

    /**
     * Lombok's getter is suppressed for this field, so the generic getFields below is its only
     * accessor.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // GET_PAGE_COUNT and GET_TEXT share SourceObjectFields. A new action needs an entry
            // here and in the schema text, or by default Jackson rejects its type id.
            @JsonSubTypes.Type(value = GenerateFields.class, name = "GENERATE"),
            @JsonSubTypes.Type(value = SourceObjectFields.class, name = "GET_PAGE_COUNT"),
            @JsonSubTypes.Type(value = GetPageAsPicturesFields.class, name = "GET_PAGE_AS_PICTURE"),
            @JsonSubTypes.Type(value = SourceObjectFields.class, name = "GET_TEXT"),
            @JsonSubTypes.Type(value = MergeFields.class, name = "MERGE")
    })
    @Schema(description = """
            GENERATE: GenerateFields,
            GET_PAGE_COUNT: SourceObjectFields,
            GET_PAGE_AS_PICTURE: GetPageAsPicturesFields,
            GET_TEXT: SourceObjectFields,
            MERGE: MergeFields
            """)
    @Getter(lombok.AccessLevel.NONE)
    private BasePdfFields fields;

    /**
     * Typed by the caller, which knows from the action which fields class it gets; a mismatch
     * fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T extends BasePdfFields> T getFields() {
        // The cast is erased, so a wrong T fails at the caller's assignment, e.g. GenerateFields g
        // = properties.getFields() on a MERGE step.
        return (T) fields;
    }

}
