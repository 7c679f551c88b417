package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.enums.ImageType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.springframework.stereotype.Component;
import org.xhtmlrenderer.swing.Java2DRenderer;

/**
 * Renders HTML (e.g. a processed text template) to an image of the given type. The HTML is
 * parsed leniently and laid out at a fixed width; the height follows the content.
 */
@Component
public class HtmlToImageGenerator {

    private static final int WIDTH = 1024;

    public byte[] generate(final String html, final ImageType type) throws IOException {
        final var document = W3CDom.convert(Jsoup.parse(html));
        var image = new Java2DRenderer(document, WIDTH).getImage();

        // JPEG and BMP writers take no alpha channel, so the image is drawn on white first.
        if (type == ImageType.JPEG || type == ImageType.BMP) {
            final var rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            final var graphics = rgbImage.createGraphics();
            graphics.drawImage(image, 0, 0, Color.WHITE, null);
            graphics.dispose();
            image = rgbImage;
        }

        try (final var outputStream = new ByteArrayOutputStream()) {
            ImageIO.write(image, type.name(), outputStream);
            return outputStream.toByteArray();
        }
    }
}
