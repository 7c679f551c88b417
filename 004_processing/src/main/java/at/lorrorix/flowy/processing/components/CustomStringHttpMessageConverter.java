/*
 * Reads an HTTP body as a String, decoding it with the charset named in the Content-Type header
 * and falling back to the charset passed to the constructor.
 */
package at.lorrorix.flowy.processing.components;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;

public class CustomStringHttpMessageConverter extends StringHttpMessageConverter {

  public CustomStringHttpMessageConverter(Charset defaultCharset) {
    super(defaultCharset);
  }

  @Override
  protected String readInternal(final Class<? extends String> clazz, final HttpInputMessage inputMessage) throws IOException {
    Charset charset = getCharset(inputMessage.getHeaders().getContentType());
    return StreamUtils.copyToString(inputMessage.getBody(), charset);
  }

  /**
   * Falls back when the header is missing or names no charset; Assert.state throws
   * IllegalStateException if there is no default charset either.
   */
  private Charset getCharset(final MediaType contentType) {
    if (contentType != null) {
      Charset charset = contentType.getCharset();
      if (charset != null) {
        return charset;
      }
    }
    Charset charset = getDefaultCharset();
    Assert.state(charset != null, "No default charset");
    return charset;
  }
}
