/*
 * Tests ProcessJpeg in two ways. The command-line entry point is run through runMain, with
 * standard output captured and the written JPEG read back. The individual stages are called
 * directly on small uniform images built by fill: brightness rating, per-tile choice of a 1-based
 * layer mask, mask blurring, mask-driven blending, and drawing a mask as grey. The tile, merge and
 * mask-image tests set the img field before calling a stage.
 */
package com.cyvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessJpegTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getRGB on this image reports alpha 0xff in the top byte, so later checks mask results with
     * 0xffffff.
     */
    static BufferedImage fill(int w, int h, int rgb) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setRGB(x, y, rgb);
            }
        }
        return b;
    }

    /**
     * The finally block restores the real System.out even if main throws, so later tests still
     * print normally.
     */
    static String runMain(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ProcessJpeg.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    // Layer 1 is grey 217 (brightness 0.85) in x < 20 and black elsewhere; layer 2 is grey 128.
    // On a 41x30 image the best layer is 1 in the first tile column and 2 elsewhere, including
    // the one-pixel-wide edge column.
    static List<BufferedImage> twoLayers() {
        BufferedImage a = fill(41, 30, 0);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                a.setRGB(x, y, 0xd9d9d9);
            }
        }
        return Arrays.asList(a, fill(41, 30, 0x808080));
    }

    @Test
    public void commandLineBrightensDarkHalf() throws Exception {
        // The left half is dark grey 60 (0x3c) and the right half is light grey 200, giving main a
        // dark region to brighten.
        BufferedImage src = fill(60, 40, 0xc8c8c8);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 40; y++) {
                src.setRGB(x, y, 0x3c3c3c);
            }
        }
        File in = tmp.newFile("in.jpg");
        File out = new File(tmp.getRoot(), "out.jpg");
        ImageIO.write(src, "jpg", in);

        String printed = runMain(in.getPath(), out.getPath());

        assertTrue(printed, printed.contains("Saving result as ") && printed.trim().endsWith("Done."));
        BufferedImage result = ImageIO.read(out);
        assertEquals(60, result.getWidth());
        assertEquals(40, result.getHeight());
        long sum = 0;
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 40; y++) {
                sum += new Color(result.getRGB(x, y)).getGreen();
            }
        }
        // 1200 is the 30x40 pixels of the left half. Their mean green must exceed 70, which is 10
        // above the source value of 60.
        assertTrue("mean " + sum / 1200, sum / 1200 > 0x3c + 10);
    }

    @Test
    public void commandLineMistakesWriteNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out.jpg");
        assertTrue(runMain(out.getPath()).contains("Usage: java -jar cyvano.jar"));
        assertTrue(runMain(new File(tmp.getRoot(), "missing.jpg").getPath(), out.getPath())
                .contains("Can't read input file!"));
        // Neither mistaken call may create the output file.
        assertFalse(out.exists());
    }

    @Test
    public void rateImageCountsEveryPixel() {
        ProcessJpeg p = new ProcessJpeg();
        // The expected values equal the squared gap between brightness and 0.85: white gives (1 -
        // 0.85)^2 = 0.0225, and grey 0.6 gives 0.25^2 = 0.0625.
        assertEquals(0.0225f, p.rateImage(fill(2, 2, 0xffffff)), 1e-5);
        // grey 153 has brightness 0.6
        assertEquals(0.0625f, p.rateImage(fill(1, 3, 0x999999)), 1e-5);
    }

    @Test
    public void tileMaskAndTileSetFollowBestLayer() {
        ProcessJpeg p = new ProcessJpeg();
        p.img = fill(41, 30, 0);
        List<BufferedImage> layers = twoLayers();
        // Mask entries are 1-based layer numbers indexed [x][y]. Outside the first tile, black
        // layer 1 (gap 0.85) loses to grey 128 (brightness about 0.5).
        float[][] mask = p.optimalTileSetMask(layers, 20);
        BufferedImage tiles = p.optimalTileSet(layers, 20);
        for (int x = 0; x < 41; x++) {
            for (int y = 0; y < 30; y++) {
                int best = x < 20 ? 1 : 2;
                assertEquals(best, mask[x][y], 0);
                // Every pixel of the tile set comes from its tile's best layer.
                assertEquals(layers.get(best - 1).getRGB(x, y) & 0xffffff, tiles.getRGB(x, y) & 0xffffff);
            }
        }

        // A uniform grey of brightness 0.6 is nearest 0.85 under factor 1.4, layer 6.
        p.img = fill(20, 20, 0x999999);
        List<BufferedImage> variants = new ArrayList<>();
        // Variant index is i + 3, so the expected layer 6 is the filter built with i = 2.
        for (int i = -3; i <= 3; i++) {
            variants.add(p.createFilter(i).filter(p.img, null));
        }
        assertEquals(6, p.optimalTileSetMask(variants, 20)[0][0], 0);
    }

    @Test
    public void blurMaskSmoothsSteps() {
        ProcessJpeg p = new ProcessJpeg();
        float[][] flat = new float[30][25];
        float[][] step = new float[30][25];
        for (int x = 0; x < 30; x++) {
            Arrays.fill(flat[x], 3);
            // The step switches from 1 to 2 between columns 14 and 15.
            Arrays.fill(step[x], x < 15 ? 1 : 2);
        }
        for (float[] column : p.blurMask(flat)) {
            for (float v : column) {
                assertEquals(3, v, 1e-5);
            }
        }
        float[][] blurred = p.blurMask(step);
        for (float[] column : blurred) {
            for (float v : column) {
                // Blurring must stay within the input range of 1 to 2.
                assertTrue(v >= 1 - 1e-5 && v <= 2 + 1e-5);
            }
        }
        // Each column beside the step is pulled toward the other side.
        assertTrue(blurred[14][0] > 1 && blurred[15][0] < 2);
    }

    @Test
    public void mergeByMaskBlendsHandedLayersAndBoostsSaturation() {
        ProcessJpeg p = new ProcessJpeg();
        p.img = fill(40, 40, 0);
        BufferedImage dark = fill(40, 40, 0x646464);
        dark.setRGB(5, 30, new Color(200, 150, 150).getRGB());
        dark.setRGB(6, 30, new Color(200, 50, 50).getRGB());
        float[][] mask = new float[40][40];
        for (int x = 0; x < 40; x++) {
            // Columns 0-9 pick layer 1, columns 10-19 pick layer 2, and columns 20-39 sit halfway
            // between.
            Arrays.fill(mask[x], x < 10 ? 1 : x < 20 ? 2 : 1.5f);
        }
        BufferedImage r = p.mergeByMask(Arrays.asList(dark, fill(40, 40, 0xc8c8c8)), mask);
        assertEquals(0x646464, r.getRGB(0, 0) & 0xffffff);
        assertEquals(0xc8c8c8, r.getRGB(15, 0) & 0xffffff);
        // Halfway between 100 and 200 is 150, which is 0x96.
        assertEquals(0x969696, r.getRGB(30, 0) & 0xffffff);
        // Source saturation is (200-150)/200 = 0.25 at (5,30) and 0.75 at (6,30). The expected
        // values are 1.5 times these, with 1.125 capped at 1.
        assertEquals(0.375f, saturation(r.getRGB(5, 30)), 0.01);
        assertEquals(1f, saturation(r.getRGB(6, 30)), 0.01);
    }

    static float saturation(int rgb) {
        Color c = new Color(rgb);
        return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[1];
    }

    @Test
    public void maskToImageRunsBlackToWhite() {
        ProcessJpeg p = new ProcessJpeg();
        p.img = fill(2, 1, 0);
        // With the second argument 6, mask value 1 renders black and mask value 7 renders white.
        BufferedImage r = p.maskToImage(new float[][] {{1}, {7}}, 6);
        assertEquals(0x000000, r.getRGB(0, 0) & 0xffffff);
        assertEquals(0xffffff, r.getRGB(1, 0) & 0xffffff);
    }
}
