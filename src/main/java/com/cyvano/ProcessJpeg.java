/*
 * Brightens and darkens one JPEG into seven variants, picks for each 20-pixel tile the variant
 * whose mean brightness lies closest to 0.85, and writes the blended result with boosted
 * saturation. process drives the steps in order: read into img, build filters, fill inputs, build
 * a per-pixel mask of 1-based layer numbers, blur it twice, then merge. The mask-building, merging
 * and image methods size their output from the img field, so process must read the source image
 * before they run. filters and inputs only grow, so a second process call on one instance appends
 * to the earlier layers.
 */
package com.cyvano;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class ProcessJpeg {

    /**
     * Source image set by process; later steps take width and height from it.
     */
    BufferedImage img = null;
    /**
     * Brightness variants in filter order, darkest first; list position p is mask value p+1.
     */
    List<BufferedImage> inputs = new ArrayList<>();
    List<BufferedImageOp> filters = new ArrayList<>();
    
    public static void main(String[] args) {
        try {
            // If UTF-8 is not supported the exception is swallowed and the default System.out
            // stays in use.
            PrintStream out = new PrintStream(System.out, true, "UTF-8");
            System.setOut(out);
        } catch (Exception e) {
        }
        System.out.println("Lonely HDR automatic image processor. Version: 1.0");
        System.out.println("Jane Doe; http://imaging.example\n");
         
        if (args.length != 2) {
            System.out.println("Usage: java -jar cyvano.jar <sourceimage.jpg> <destimage.jpg>");
            return;
        }
        try {
            new ProcessJpeg().process(new File(args[0]), new File(args[1]));
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }        
    }

    // 1x1 kernel that scales brightness by 1 + 0.2 * level
    public BufferedImageOp createFilter(int level) {
        // Levels -3 to 3 give factors 0.4, 0.6, 0.8, 1.0, 1.2, 1.4 and 1.6; a 1x1 kernel
        // multiplies each sample with no neighbours, so edge handling plays no part.
        float brightKernel[] = {1 + level * 0.2f};
        return new ConvolveOp(new Kernel(1, 1, brightKernel));
    }

    public void process(File image, File output) {
        try {
            System.out.print("Reading image (" + image.toString() + ")..");
            img = ImageIO.read(image);
            System.out.println("Done.");

            System.out.print("Creating filters..");

            // Seven filters; level 0 gives factor 1.0, an unchanged copy in the middle of the
            // list.
            for (int i = -3; i <= 3; i++) {
                filters.add(createFilter(i));
            }
            System.out.println("Done.");

            System.out.print("Generating image variants..");
            Iterator<BufferedImageOp> i = filters.iterator();
            while (i.hasNext()) {
                BufferedImageOp filter = i.next();
                BufferedImage im;
                if (filter == null) {
                    im = img;
                } else {
                    im = filter.filter(img, null);
                }
                inputs.add(im);
            }
            System.out.println("Done.");

            System.out.print("Calculating optimal image..");
            // Mask values are whole layer numbers from 1 to 7 in blocks of 20x20 pixels.
            float[][] mask = optimalTileSetMask(inputs, 20);
            System.out.println("Done.");

            System.out.print("Refining mask.");
            // Each pass averages a 40x40 window, so two passes turn the hard tile steps into
            // gradual slopes of fractional layer numbers.
            mask = blurMask(mask);
            System.out.print(".");
            mask = blurMask(mask);
            System.out.println("Done.");

            System.out.print("Creating image..");
            BufferedImage result = mergeByMask(inputs, mask);
            System.out.println("Done.");

            System.out.print("Saving result as " + output.getCanonicalPath() + "..");
            try {
                ImageIO.write(result, "jpg", output);
                System.out.println("Done.");
            } catch (IOException ee) {
               // Only a write failure gets this message; a read or processing failure reaches the
               // outer catch and prints the exception text.
               System.out.println("Can't write file. (maybe write protected?)");
            }
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    // Lower is better: squared distance of the mean brightness from 0.85
    public float rateImage(BufferedImage bi) {
        float result = 0;
        for (int x = 0; x < bi.getWidth(); x++) {
            for (int y = 0; y < bi.getHeight(); y++) {
                Color c = new Color(bi.getRGB(x, y));
                // Index 2 of the HSB triple is brightness, the largest of the three channels
                // divided by 255.
                result += Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2];

            }
        }
        // A mean brightness of 0.6 gives 0.85 - 0.6 = 0.25, returned as 0.0625.
        result = 0.85f - result / (bi.getHeight() * bi.getWidth());
        return result * result;
    }

    public BufferedImage optimalTileSet(List<BufferedImage> input, int tileSize) {
        BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
        Graphics2D g = result.createGraphics();

        int x = 0;
        int y = 0;
        int sizex = img.getWidth();
        int sizey = img.getHeight();

        // Tiles run left to right, then top to bottom; at a width of 45 and tile size 20 they
        // start at x = 0, 20, 40 with widths 20, 20, 5.
        while (y < sizey) {
            int availx = Math.min(tileSize, sizex - x);
            int availy = Math.min(tileSize, sizey - y);

            Iterator<BufferedImage> i = input.iterator();
            // Brightness lies between 0 and 1, so a rating is at most 0.85² = 0.7225 and the first
            // input always beats this start value.
            float bestrate = 1f;
            BufferedImage bestTile = null;
            while (i.hasNext()) {
                BufferedImage tile = i.next().getSubimage(x, y, availx, availy);
                float rate = rateImage(tile);
                if (rate < bestrate) {
                    bestTile = tile;
                    bestrate = rate;
                }
            }
            g.drawImage(bestTile, x, y, null);

            x += tileSize;
            if (x >= sizex) {
                x = 0;
                y += tileSize;
            }
        }

        return result;
    }

    public BufferedImage mergeByMask(List<BufferedImage> input, float[][] mask) {
        BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                float value = mask[x][y];
                // Clamping to 1..size keeps floor-1 and floor inside the list; at value == size
                // the fraction is 0 and only the last layer is read.
                if (value < 1) {
                    value = 1;
                }
                if (value > input.size()) {
                    value = input.size();
                }
                int floor = (int) Math.round(Math.floor(value));
                // Mask value 3.25 gives floor 3 and fraction 0.25, so layer index 2 is weighted
                // 0.75 and index 3 is weighted 0.25.
                value = value - floor;
                
                float ivalue = 1f - value;
                Color c = null;
                if (value == 0) {
                    // whole-number mask value: take that single layer
                    c = new Color(input.get(floor-1).getRGB(x, y));
                } else { 
                    // fractional mask value: blend the two neighbouring layers
                    Color c1 = new Color(input.get(floor - 1).getRGB(x, y));
                    Color c2 = new Color(input.get(floor).getRGB(x, y));
                    c = new Color(Math.round(c1.getRed() * ivalue + c2.getRed() * value),
                            Math.round(c1.getGreen() * ivalue + c2.getGreen() * value),
                            Math.round(c1.getBlue() * ivalue + c2.getBlue() * value));
                }
                // boost saturation by 50%
                float []hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
                // Capped at 1 so that strongly saturated pixels stay in the valid HSB range.
                hsb[1] = Math.min(1, hsb[1]*1.5f);
                result.setRGB(x, y, Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
            }
        }

        return result;
    }

    public BufferedImage maskToImage(float[][] mask, int n) {
        BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);

        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // Mask value m becomes grey (m - 1) / n; with m = 4 and n = 7 that is about 0.43.
                // Color's float constructor throws when the value falls outside 0..1, so m must
                // lie in 1..n+1.
                float g = (mask[x][y] - 1) / n;
                result.setRGB(x, y, new Color(g, g, g).getRGB());
            }
        }

        return result;
    }

    // Per tile, stores the 1-based index of the best-rated input image
    public float[][] optimalTileSetMask(List<BufferedImage> input, int tileSize) {
        float[][] result = new float[img.getWidth()][img.getHeight()];

        int x = 0;
        int y = 0;
        int sizex = img.getWidth();
        int sizey = img.getHeight();

        while (y < sizey) {
            int availx = Math.min(tileSize, sizex - x);
            int availy = Math.min(tileSize, sizey - y);

            Iterator<BufferedImage> i = input.iterator();
            float bestrate = 1f;
            // j counts layers from 1. Because the test is strict, ties keep the earlier, darker
            // layer.
            int j = 0;
            float bestLayer = 0;
            while (i.hasNext()) {
                j++;
                BufferedImage tile = i.next().getSubimage(x, y, availx, availy);
                float rate = rateImage(tile);
                if (rate < bestrate) {
                    bestLayer = j;
                    bestrate = rate;
                }
            }
            for (int qx = 0; qx < availx; qx++) {
                for (int qy = 0; qy < availy; qy++) {
                    // The mask is indexed width first, [x][y], matching the loops in mergeByMask
                    // and blurMask.
                    result[qx + x][qy + y] = bestLayer;
                }
            }

            x += tileSize;
            if (x >= sizex) {
                x = 0;
                y += tileSize;
            }
        }

        return result;
    }

    // Box blur with mirrored edges
    float[][] blurMask(float[][] mask) {
        float[][] result = new float[mask.length][mask[0].length];
        int xlength = mask.length;
        int ylength = mask[0].length;
        int rad = 20;

        for (int x = 0; x < xlength; x++) {
            for (int y = 0; y < ylength; y++) {
                float sum = 0;
                int k = 0;
                // Offsets run from -20 to 19, so the 40x40 window sits one pixel further left and
                // up than right and down.
                for (int i = -rad; i < rad; i++) {
                    for (int j = -rad; j < rad; j++) {
                        k++;
                        int qx = x + i;
                        int qy = y + j;
                        // Edges mirror once: -3 reads 3, and xlength+2 reads xlength-3. Where a
                        // dimension is not larger than rad, one reflection can leave the array, so
                        // the index is then clamped to the nearest edge.
                        if (qx < 0) {
                            qx = qx * -1;
                        }
                        if (qy < 0) {
                            qy = qy * -1;
                        }
                        if (qx >= xlength) {
                            qx = 2 * xlength - qx - 1;
                        }
                        if (qy >= ylength) {
                            qy = 2 * ylength - qy - 1;
                        }
                        qx = Math.max(0, Math.min(qx, xlength - 1));
                        qy = Math.max(0, Math.min(qy, ylength - 1));
                        sum += mask[qx][qy];
                    }
                }
                // k ends at 1600 for every pixel, since clamped samples are still counted.
                result[x][y] = sum / k;
            }
        }

        return result;
    }

}
