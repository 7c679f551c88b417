/*
 * Unchecked error raised by SlackSender for missing or failed Slack replies.
 */
package at.lorrorix.flowy.core.slack;

public class SlackException extends RuntimeException {

  public SlackException(final String message) {
    super(message);
  }
}
