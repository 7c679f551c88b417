/*
 * Internal background job kinds, each carrying three boolean flags in constructor order: withLock,
 * withLogs, then withHeartBeating; Lombok generates that constructor and the isWithLock-style
 * getters.
 */
package at.lorrorix.flowy.core.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum InternalJobType {

    PLUGINS_SYNC(false, true, true),
    CONNECTIONS_SYNC(false, true, true),
    HANDLE_EVENTS(false, true, true),
    LIBRARIES_SYNC(false, true, true),
    CLEAN_UP(true, true, true),
    FIX_EXECUTION_STATE(true, true, true),
    /**
     * The only constant with all three flags set to false.
     */
    PROCESS_EVENTS(false, false, false),
    INSTANCE_HEARTBEAT(false, true, true),
    INSTANCE_SYSTEM_STATISTIC(false, true, true),
    CLEAN_CAPTCHA(false, true, true),
    CLEAN_UP_ERRORS(true, true, true),
    LOGOUT_USERS(false, true, true),
    CLEAN_HISTORY(false, true, true),
    CLEAN_EDIT_SESSION(false, true, true),
    CLEAN_STORAGE(false, true, true),
    /**
     * Logs but sends no heartbeat, like CLEAN_GROOVY_SCRIPTS and CLEAN_INSTANCES.
     */
    CLEAN_REST_TEMPLATES(false, true, false),
    CLEAN_GROOVY_SCRIPTS(false, true, false),
    CLEAN_CACHE_FILES(false, true, true),
    CLEAN_INSTANCES(false, true, false);

    private final boolean withLock;
    private final boolean withLogs;
    private final boolean withHeartBeating;
}
