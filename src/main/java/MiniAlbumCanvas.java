import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * Loads an image, fits it into 160 x 160, reduces it to 16 gray levels, shows the result and saves
 * it as four bit planes.
 */
public class MiniAlbumCanvas extends Canvas {

    private static ResourceBundle resources;

    static {
        try {
            // Find the strings depending on the current locale
            resources = ResourceBundle.getBundle(
                "resources.MiniAlbumCanvas", Locale.getDefault());
        } catch (MissingResourceException eMRE) {
            System.err.println(
                "resources/MiniAlbumCanvas.properties not found");
            System.exit(1);
        }
    }

    /**
     * Sixteen evenly spaced levels with a step of 0x11 (17). The index into this table is the
     * 4-bit value that is saved.
     */
    static final int[] grayLevel =
        {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
         0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF};

    static final int[] bitPos =
        {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

    /**
     * Holds 160 * 160 gray indexes 0..15, stored row by row.
     */
    int[] data;
    // imgOut holds the reduced gray image, imgSrc the scaled and centered source
    BufferedImage imgOut, imgSrc;
    boolean diffuse = false;       // whether to use diffusion or not

    public MiniAlbumCanvas (String imgName) {
        super();
        init(imgName);
    }

    public MiniAlbumCanvas (String imgName, boolean diff) {
        super();
        diffuse = diff;
        init(imgName);
    }

    @Override
    public void paint (Graphics g) {
        super.paint (g);
        g.drawImage (imgOut, 0, 0, null);
    }

    public void save(OutputStream out) throws IOException {
        // 160 x 160 x 4 bits for MiniAlbum file, one bit plane per array
        byte[] r0 = new byte[3200];
        // 160 * 160 pixels / 8 gives 3200 bytes per plane.
        byte[] r1 = new byte[3200];
        byte[] r2 = new byte[3200];
        byte[] r3 = new byte[3200];

        int posi = 0; // position in r arrays
        // The first pixel of each byte goes into bit 7.
        int posp = 7; // position in a byte

        // Save data to the OutputStream
        //
        for(int y=0; y < 160; y++) {
            for(int x=0; x < 160; x++) {

                int posData = (y*160) + x;  // no reverse of X coordinates

                int gray = data[posData];
                // A plane bit is 1 when the index bit is 0, so index 0 (black) sets all four
                // planes and index 15 leaves them all 0.
                if ((gray & 0x08) == 0)
                    r3[posi] |= bitPos[posp];
                else
                    r2[posi] &= ~bitPos[posp];

                if ((gray & 0x04) == 0)
                    r2[posi] |= bitPos[posp];
                else
                    r2[posi] &= ~bitPos[posp];

                if ((gray & 0x02) == 0)
                    r1[posi] |= bitPos[posp];
                else
                    r1[posi] &= ~bitPos[posp];

                if ((gray & 0x01) == 0)
                    r0[posi] |= bitPos[posp];
                else
                    r0[posi] &= ~bitPos[posp];

                // Update byte position
                posp--;

                // 160 pixels fill exactly 20 bytes, so every row starts on a byte boundary.
                if (posp < 0) {
                    // Advance to next byte
                    posi++;

                    // Put into the highest bit of the next byte
                    posp = 7;
                }
            }
        }

        // Planes go out from the highest index bit down, 12800 bytes in all.
        out.write (r3);
        out.write (r2);
        out.write (r1);
        out.write (r0);
    }

    public void setDiffuse (boolean diff) {
        // The reduction is redone only on a change. With diffusion the result is random, so each
        // run differs.
        if (diffuse != diff) {
            diffuse = diff;
            downSampleImage();
            repaint();
        }
    }

    public Dimension getMinimumSize() {
        return new Dimension(
            160,
            160);
    }

    public Dimension getPreferredSize() {
        return new Dimension(
            160,
            160);
    }

    // Test driver: shows the converted image and saves it
    public static void main (String args[]) {
        try {
            if (args.length != 3) {
                System.out.println (
                    "Usage: java MiniAlbumCanvas file diffuse(yes/no) outputfile");
                System.exit (0);
            }

            if (System.getProperty("java.version").compareTo("1.1.2") < 0)
                System.out.println (
                    "!!!WARNING: Swing must be run with a 1.1.2 or higher version VM!!!");

            MiniAlbumCanvas canvas = new MiniAlbumCanvas(args[0], (args[1].equals("yes") ? true : false));

            //Create a window
            JFrame f = new JFrame();
            f.setBackground( Color.lightGray);
            f.getContentPane().setLayout( new BorderLayout());
            f.getContentPane().add( "Center", canvas);

            // This is specific to an application (not even an applet)
            //
            f.addWindowListener( new AppCloser());

            f.pack();
            // Replaces the size that pack chose.
            f.setSize(168, 185);
            f.show();

            FileOutputStream out = new FileOutputStream (args[2]);
            // data was filled in the constructor, so saving does not depend on the window being
            // painted.
            canvas.save(out);
            out.close();

        } catch (Throwable e) {
            System.out.println (
                "Caught exception" + e);
            e.printStackTrace ();
        }
    }

    protected void init (String imgName) {
        // It Helps to set the background color if the image does not occupy
        // the entire screen.
        //
        setBackground (Color.black);

        // Load the image asynchronously
        //
        Image imgTmp = getToolkit().createImage(imgName);
        // createImage returns at once, and the tracker blocks until loading ends. A load error is
        // only reported, and construction goes on.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(imgTmp, 0);

        // Wait for the image to load prior to this method returning.
        try {
            tracker.waitForID(0);

            // Check for error in image loading
            if (tracker.isErrorAny()) {
                System.out.println("Error loading image");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Convert to a BufferedImage
        BufferedImage imgBuf = new BufferedImage(
            imgTmp.getWidth(this),
            imgTmp.getHeight(this),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imgBuf.createGraphics();
        g.drawImage (imgTmp, 0, 0, this);

        // Allocated before processImage, which fills it through downSampleImage.
        data = new int [160 * 160];
        processImage(imgBuf);
    }

    protected void processImage(BufferedImage img) {
        // Create a bitmap the size of the canvas to drawImage on
        imgSrc = new BufferedImage(160,
                                   160,
                                   BufferedImage.TYPE_INT_RGB);

        int w = img.getWidth();
        int h = img.getHeight();

        // Fill with the background color
        Graphics2D g = imgSrc.createGraphics();
        g.setColor (getBackground());
        g.fill( new Rectangle( 0, 0, 160, 160));

        // Center the image
        // First check scaling
        AffineTransform xform = new AffineTransform();
        // Only larger images are scaled, by the longer side, keeping the aspect ratio. Example:
        // 320 x 240 gives s = 0.5 and 160 x 120, then a vertical offset of (160 - 120) / 2 = 20.
        if (w > 160 || h > 160) {
            double s = 0;
            if (w > h) {
                s = 160.0 / w;
            } else {
                s = 160.0 / h;
            }
            xform.concatenate(AffineTransform.getScaleInstance(s, s));
            w = (int)(w * s);
            h = (int)(h * s);
        }

        // Then check centering
        if (w < 160) {
            // preConcatenate applies the shift after the scale, so offsets are in canvas pixels.
            xform.preConcatenate(
                AffineTransform.getTranslateInstance(
                    (160 - w) / 2, 0));
        }
        if (h < 160) {
            xform.preConcatenate(
                AffineTransform.getTranslateInstance(
                    0, (160 - h) / 2));
        }

        g.drawImage (img, xform, this);

        // Initialize the downsampling
        downSampleImage();
    }

    protected void downSampleImage() {
        // imgOut is created once and redrawn on each call, such as from setDiffuse.
        if (imgOut == null) {
            // Create a bitmap the size of the canvas to drawImage on
            imgOut = new BufferedImage(
                160, 160,
                BufferedImage.TYPE_INT_RGB);
        }

        // Create a dialog window
        ProgressMonitor progressor = new ProgressMonitor(
            null,
            resources.getString("ProcLable"),
            "",
            0, 160);

        int i = 0;

        for (int y=0; y < 160; y++) {

            for (int x=0; x < 160; x++) {
                //
                // Convert to graylevel using standard formula
                //
                int rgb = imgSrc.getRGB( x, y);

                // Y = 0.299 * R + 0.587 * G + 0.114 * B
                int gray = (int)(
                    0.299 * ((rgb >> 16) & 255) +
                    0.587 * ((rgb >>  8) & 255) +
                    0.114 * ((rgb      ) & 255) + 0.5);

                // Determine the two gray levels that gray lies between and the
                // index to the upper level (match index). If there is an exact match
                // use that. If no match, check for the graylevel being between two
                // entries in the grayLevel[] array
                //
                int a=0, b=0;
                int nMatchIndex = 0;
                // Finds the first level at or above gray. Example: gray 40 lies between 0x22 (34)
                // and 0x33 (51), so a = 34, b = 51 and the index is 3.
                for (i=0; i < grayLevel.length; i++) {
                    if (gray == grayLevel[i]) {
                        nMatchIndex = i;
                        a = grayLevel[i];
                        b = a;
                        break;
                    } else if (gray < grayLevel[i]) {
                        nMatchIndex = i;
                        if (nMatchIndex > 0) {
                            a = grayLevel[i - 1];
                            b = grayLevel[i];
                        } else {
                            a = b = grayLevel[i];
                        }
                        break;
                    }
                }

                if (i == grayLevel.length) {
                    nMatchIndex = grayLevel.length - 1;
                    a = b = grayLevel[nMatchIndex];
                }

                // Notice 'gray' variable is altered to give closest match
                if (a == b) {
                    gray = a;
                } else if (diffuse == false) {
                    // Picks the nearest level, and a tie goes to a. Example: 40 - 34 = 6 is less
                    // than 51 - 40 = 11, so the result is 34 with index 2.
                    if ((gray - a) > (b - gray)) {
                        gray = b;
                    } else {
                        gray = a;
                        nMatchIndex--;   // rel-back one more
                    }
                } else {
                    // Random dither: the draw is an integer from 0 to b - a - 1, and a is chosen
                    // when it exceeds gray - a. Example: for gray 40, draws 7..16 pick 34, a
                    // chance of 10/17, so the average stays near the original gray.
                    if ((int)(Math.random()*(b-a)) > (gray - a)) {
                        gray = a;
                        nMatchIndex--;   // rel-back one more
                    } else {
                        gray = b;
                    }
                }

                // Paint pixel using reduced gray scale color
                imgOut.setRGB(x, y,
                    (rgb & 0xFF000000) |
                    (gray << 16) |
                    (gray << 8) |
                    (gray));

                // Store only the 4 bits of the gray level
                data[(y * 160) + x] = nMatchIndex;
            }

            // Progress advances once per row, from 0 to 159.
            progressor.setProgress( y);
        }

        // Remove the progressor dialog window
        progressor.close();
    }

    // This is specific to an application (not even an applet)
    protected static final class AppCloser extends WindowAdapter {
        @Override
        public void windowClosing( WindowEvent e) {
            System.exit( 0);
        }
    }

}
