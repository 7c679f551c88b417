/*
 * Logback layout that renders the formatted message, plus the stack trace text when the event
 * carries a throwable. It cuts the result to limit characters followed by '...[truncated]'; limit
 * is set through the generated setter and defaults to 0.
 */
package at.lorrorix.flowy.core.components;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.LayoutBase;

import lombok.Setter;

@Setter
public final class TruncatedFullMessageLayout extends LayoutBase<ILoggingEvent> {

  private int limit;

  @Override
  public String doLayout(final ILoggingEvent event) {

    final var messageBuilder = new StringBuilder(event.getFormattedMessage());

    if (event.getThrowableProxy() != null) {
      messageBuilder
          .append("\n")
          .append(ThrowableProxyUtil.asString(event.getThrowableProxy()));
    }

    // With limit 5, 'abcdefgh' becomes 'abcde...[truncated]'; text of exactly limit characters is
    // kept whole.
    return messageBuilder.toString().length() > limit
        ? messageBuilder.substring(
            0,
            limit
        ) + "...[truncated]"
        : messageBuilder.toString();
  }
}
