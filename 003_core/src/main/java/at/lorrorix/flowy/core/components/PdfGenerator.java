package at.lorrorix.flowy.core.components;

import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.springframework.stereotype.Component;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Renders HTML (e.g. a processed text template) to a PDF. The HTML is parsed leniently, so it
 * need not be well-formed XHTML.
 */
@Component
public class PdfGenerator {

    @SneakyThrows
    public byte[] generate(final String html) {
        final var document = W3CDom.convert(Jsoup.parse(html == null ? "" : html));
        final var renderer = new ITextRenderer();
        renderer.setDocument(document, null);
        renderer.layout();

        try (final var outputStream = new ByteArrayOutputStream()) {
            renderer.createPDF(outputStream);
            return outputStream.toByteArray();
        }
    }
}
