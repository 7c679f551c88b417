/*
 * Turns image file bytes into a stream of ESC-prefixed printer commands: a reset, a code table
 * choice, the image as bands 24 dots high, a final feed and a cut. write drives these steps in
 * that order, and each helper appends to one shared output buffer. Pixels are read into a
 * row-major ARGB array, then each band is packed column by column into three bytes, with a set bit
 * for each dark, opaque pixel.
 */
package at.lorrorix.flowy.processing.components;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class EscCharsWriter {


    private static final int FINAL_LINE_FEED = 8;
    private static final String CODE_PAGE = "CP858";
    private static final char ESC_CHAR = 0x1B;

    private static final byte[] INIT_PRINTER = {0x1b, 0x40};
    private static final byte[] SELECT_BIT_IMAGE_MODE = {ESC_CHAR, 0x2A, 33};

    private static final byte[] SET_LINE_SPACE_24 = new byte[]{ESC_CHAR, 0x33, 24};
    private static final byte[] SET_LINE_SPACE_30 = new byte[]{ESC_CHAR, 0x33, 30};
    private static final byte[] FEED_LINE = {10};

    /**
     * The buffer is never reset, so a second write on the same instance returns the earlier output
     * followed by the new one.
     */
    private final ByteArrayOutputStream os = new ByteArrayOutputStream();

    private int codeTable = 19;

    public byte[] write(final byte[] image) throws IOException {
        writeBytes(INIT_PRINTER);
        setCodeTable(codeTable);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(image);
        // ImageIO.read returns null when no installed reader knows the format, so the input must
        // be in an image format ImageIO can decode.
        BufferedImage bufferedImage = ImageIO.read(byteArrayInputStream);
        printImg(bufferedImage);
        feedFinalLines();
        cut();

        return os.toByteArray();
    }

    private void writeByte(final int b) {
        os.write(b);
    }

    private void writeBytes(final byte[] bytes) throws IOException {
        os.write(bytes);
    }

    private void feedFinalLines() throws IOException {
        writeByte(ESC_CHAR);
        os.write("d".getBytes(CODE_PAGE));
        writeByte(FINAL_LINE_FEED);
    }

    private void setCodeTable(final int val) {
        writeByte(ESC_CHAR);
        writeByte(0x74);
        writeByte(val);
        codeTable = val;
    }

    private void cut() {
        writeByte(ESC_CHAR);
        writeByte(0x69);
    }

    private void printImg(final BufferedImage bi) throws IOException {
        final int[][] pixels = getPixelsSlow(bi);
        printImage(pixels);
    }

    private int[][] getPixelsSlow(final BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[][] result = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = image.getRGB(col, row);
            }
        }
        return result;
    }

    private boolean shouldPrintColor(final int color) {
        final int threshold = 127;
        // Any pixel that is not fully opaque counts as blank, whatever its colour.
        int a = color >> 24 & 0xff;
        if (a != 255) {
            return false;
        }

        int r = color >> 16 & 0xff;
        int g = color >> 8 & 0xff;
        int b = color & 0xff;

        // The weights sum to 1, so a grey of (100, 100, 100) gives about 100 and prints a dot,
        // while (200, 200, 200) gives 200 and stays blank.
        int luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }

    private byte[] collectSlice(final int y, final int x, final int[][] img) {
        byte[] slices = new byte[]{0, 0, 0};
        int i = 0;
        // Three bytes of eight rows each cover one 24-row band, and the top row of each group goes
        // into bit 7; a column that is dark only at row y + 9 yields 0x00, 0x40, 0x00.
        for (int yy = y; yy < y + 24 && i < slices.length; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows below the image bottom leave their bits at 0, so the last band is padded
                // with blank dots when the height is not a multiple of 24.
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                var v = shouldPrintColor(col);
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    private void printImage(final int[][] pixels) throws IOException {
        // A line spacing equal to the band height makes the bands touch without gaps; after the
        // image the spacing is switched to 30.
        writeBytes(SET_LINE_SPACE_24);
        for (int y = 0; y < pixels.length; y += 24) {
            writeBytes(SELECT_BIT_IMAGE_MODE); // bit image mode
            // The width goes as low byte, then high byte: a 300-pixel-wide image gives 0x2C, 0x01.
            // All rows share one width, so the band's first row supplies it.
            writeBytes(new byte[]{(byte) (0x00ff & pixels[y].length) // width low byte
                    , (byte) ((0xff00 & pixels[y].length) >> 8) // width high byte
            });
            for (int x = 0; x < pixels[y].length; x++) {
                writeBytes(collectSlice(y, x, pixels));
            }
            writeBytes(FEED_LINE);
        }
        writeBytes(SET_LINE_SPACE_30);
    }
}
