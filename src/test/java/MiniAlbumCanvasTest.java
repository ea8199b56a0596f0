import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class MiniAlbumCanvasTest {

    // Writes a picture in one folder for all tests, its top half in one
    // color and its bottom half in another
    static File picture(String name, int w, int h, int top, int bottom)
        throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y=0; y < h; y++)
            for (int x=0; x < w; x++)
                img.setRGB(x, y, (y < h / 2) ? top : bottom);
        File dir = new File("target/pictures").getAbsoluteFile();
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(img, "png", file);
        return file;
    }

    // The bit planes that save() writes when the plane at index zeroPlane
    // is 0x00 in the rows from y0 to y1, and everything else is 0xFF
    static byte[] planes(int zeroPlane, int y0, int y1) {
        // Four planes of 3200 bytes each: 160 rows of 20 bytes, 8 pixels per byte. A negative
        // zeroPlane clears all four.
        byte[] expected = new byte[12800];
        for (int i=0; i < expected.length; i++) {
            int y = (i % 3200) / 20;
            boolean zero = (zeroPlane < 0 || i / 3200 == zeroPlane)
                && y >= y0 && y < y1;
            expected[i] = zero ? 0 : (byte)0xFF;
        }
        return expected;
    }

    @Test
    public void wideSourceIsScaledCenteredAndSavedAsBitPlanes() throws IOException {
        // The 320x160 source scales to 160x80 and fills rows 40 to 119, with its white half in
        // rows 40 to 79.
        File src = picture("wide.png", 320, 160, 0xFFFFFF, 0x000000);
        MiniAlbumCanvas canvas = new MiniAlbumCanvas(src.getPath(), false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas.save(out);

        // white rows 40 to 79, black above and below, in every plane
        assertArrayEquals(planes(-1, 40, 80), out.toByteArray());
    }

    @Test
    public void grayBetweenLevelsIsRoundedOrDiffused() throws IOException {
        // 0x48 lies between the levels 0x44 (index 4) and 0x55 (index 5)
        File src = picture("gray.png", 160, 160, 0x484848, 0x484848);
        MiniAlbumCanvas canvas = new MiniAlbumCanvas(src.getPath());

        // index 4 is 0100: only the second plane (bit 2) is clear
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas.save(out);
        // 0x48 is 4 from 0x44 and 13 from 0x55, so without diffusion every pixel takes index 4.
        assertArrayEquals(planes(1, 0, 160), out.toByteArray());

        canvas.setDiffuse(true);
        // With diffusion the pixels take indexes 4 and 5 and no others.
        assertArrayEquals(new int[] {4, 5},
            IntStream.of(canvas.data).distinct().sorted().toArray());
    }
}
