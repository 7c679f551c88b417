/*
 * Logback layout that outputs only the formatted message, cut to limit characters plus
 * '...[truncated]'; throwables are not rendered, and limit is 0 until its setter is called.
 */
package at.lorrorix.flowy.core.components;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import lombok.Setter;

@Setter
public final class TruncatedMessageLayout extends LayoutBase<ILoggingEvent> {

  private int limit;

  @Override
  public String doLayout(final ILoggingEvent event) {
    return event.getFormattedMessage().length() > limit
        ? event
        .getFormattedMessage()
        .substring(
            0,
            limit
        ) + "...[truncated]"
        : event.getFormattedMessage();
  }
}
