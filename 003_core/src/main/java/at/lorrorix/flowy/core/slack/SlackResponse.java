/*
 * Maps only the ok flag and error text of Slack JSON replies.
 */
package at.lorrorix.flowy.core.slack;

record SlackResponse(boolean ok, String error) {
}
