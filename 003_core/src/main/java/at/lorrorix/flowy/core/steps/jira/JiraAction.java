/*
 * Names nine Jira operations, one for each public Jira method except getLocale.
 */
package at.lorrorix.flowy.core.steps.jira;

public enum JiraAction {
    CREATE_ISSUE,
    UPDATE_ISSUE,
    TRANSITION_ISSUE,
    ADD_COMMENT,
    SEARCH_ISSUES,
    GET_ISSUE,
    ATTACH_FILE,
    GET_USER_INFO,
    ADD_USER
}
