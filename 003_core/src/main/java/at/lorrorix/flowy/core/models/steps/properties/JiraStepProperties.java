/*
 * Binds a Jira step: the action, the credential to use and an action-specific fields object. When
 * JSON is read, the sibling "action" value names the JiraStepFields subclass that "fields" is
 * built as. Validation then requires both to be present and cascades into that subclass's own
 * constraints. Unlike the image step, fields is typed to a common base and may not be null.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.jira.AddCommentJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.AttachFileJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.CreateIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.GetIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.JiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.SearchIssuesJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.TransitionIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.UpdateIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.UserJiraStepFields;
import at.lorrorix.flowy.core.steps.jira.JiraAction;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public final class JiraStepProperties implements StepProperties {

    /**
     * Its JSON value is also the type id that selects the class for fields, so a new action needs
     * a matching entry in the subtype list below, or JSON using it has no class to bind fields to.
     */
    @NotNull
    private JiraAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action"
    )
    @JsonSubTypes({
            // Names must equal the action values as they are written in JSON. GET_USER_INFO and
            // ADD_USER share UserJiraStepFields, and the Schema text repeats this table for the
            // API docs.
            @JsonSubTypes.Type(value = CreateIssueJiraStepFields.class, name = "CREATE_ISSUE"),
            @JsonSubTypes.Type(value = UpdateIssueJiraStepFields.class, name = "UPDATE_ISSUE"),
            @JsonSubTypes.Type(value = TransitionIssueJiraStepFields.class, name = "TRANSITION_ISSUE"),
            @JsonSubTypes.Type(value = AddCommentJiraStepFields.class, name = "ADD_COMMENT"),
            @JsonSubTypes.Type(value = SearchIssuesJiraStepFields.class, name = "SEARCH_ISSUES"),
            @JsonSubTypes.Type(value = GetIssueJiraStepFields.class, name = "GET_ISSUE"),
            @JsonSubTypes.Type(value = AttachFileJiraStepFields.class, name = "ATTACH_FILE"),
            @JsonSubTypes.Type(value = UserJiraStepFields.class, name = "GET_USER_INFO"),
            @JsonSubTypes.Type(value = UserJiraStepFields.class, name = "ADD_USER")
    })
    @Schema(description = """
            CREATE_ISSUE: CreateIssueJiraStepFields,
            UPDATE_ISSUE: UpdateIssueJiraStepFields,
            TRANSITION_ISSUE: TransitionIssueJiraStepFields,
            ADD_COMMENT: AddCommentJiraStepFields,
            SEARCH_ISSUES: SearchIssuesJiraStepFields,
            GET_ISSUE: GetIssueJiraStepFields,
            ATTACH_FILE: AttachFileJiraStepFields,
            GET_USER_INFO: UserJiraStepFields,
            ADD_USER: UserJiraStepFields
            """)
    private JiraStepFields fields;

}
