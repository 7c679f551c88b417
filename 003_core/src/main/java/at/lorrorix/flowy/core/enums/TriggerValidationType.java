/*
 * Parts of an incoming trigger request that validation can target.
 */
package at.lorrorix.flowy.core.enums;

public enum TriggerValidationType {

    QUERY_PARAMS,
    HEADERS,
    BODY,
    PATH_VARIABLES
}
