// Stand-in for a finger laid on the terminal's fingerprint scanner: its image and its templates, computed from its name.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

/**
 * A synthetic finger. Its name picks, through a hash, the ridge core, the ridge spacing, the tilt and the
 * whorl of a sinusoidal ridge field inside an oval print, so two names give two different prints.
 */
public class Finger
{
    /** Image size of the scanner, in pixels. */
    public static final int WIDTH = 256;
    public static final int HEIGHT = 400;

    public final String name;
    private final long seed;

    public Finger(String name)
    {
        this.name = name;
        long s = 0;
        try
        {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++)
                s = s << 8 | (h[i] & 0xFF);
        }
        catch (Exception e)
        {
            s = name.hashCode();
        }
        seed = s;
    }

    /** The 256x400 8-bit grey image, row by row as the scanner's raw image holds them (WIDTH bytes a row). */
    public byte[] image()
    {
        Random r = new Random(seed);
        double cx = 108 + r.nextInt(41), cy = 170 + r.nextInt(61);
        double period = 8.5 + 2.5 * r.nextDouble();
        double tilt = 0.6 * (r.nextDouble() - 0.5), stretch = 1.3 + 0.5 * r.nextDouble();
        int whorl = r.nextInt(3) - 1;
        double p1 = 6.3 * r.nextDouble(), p2 = 6.3 * r.nextDouble();
        double ax = 100 + r.nextInt(16), ay = 165 + r.nextInt(21), ey = 205 + r.nextInt(11);
        double cos = Math.cos(tilt), sin = Math.sin(tilt);
        byte[] img = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
        {
            for (int x = 0; x < WIDTH; x++)
            {
                double u = (x - cx) * cos + (y - cy) * sin, v = (y - cy) * cos - (x - cx) * sin;
                double phase = 2 * Math.PI * Math.hypot(u, v / stretch) / period + whorl * Math.atan2(v, u)
                        + 0.8 * Math.sin(x / 37.0 + p1) + 0.8 * Math.sin(y / 53.0 + p2);
                double ridge = 215 - 75 * (1 + Math.cos(phase));
                double e = Math.pow((x - 128) / ax, 2) + Math.pow((y - ey) / ay, 2);
                double w = Math.max(0, Math.min(1, (1 - e) * 8));
                img[y * WIDTH + x] = (byte) Math.round(240 - w * (240 - ridge));
            }
        }
        return img;
    }

    /**
     * The template the scanner extracts for a template type (the capture code 1..9 the SDK sends): a type
     * header, then the finger's minutiae (x, y low byte first, angle, quality), each type in its own order.
     */
    public byte[] template(int type)
    {
        Random r = new Random(seed ^ 0x5DEECE66DL);
        int n = 24 + r.nextInt(17);
        byte[] t = new byte[4 + 6 * n];
        t[0] = 'F';
        t[1] = 'T';
        t[2] = (byte) type;
        t[3] = (byte) n;
        for (int i = 0; i < n; i++)
        {
            int k = 4 + 6 * ((i + type) % n); // each type lists them from its own start
            int x = 30 + r.nextInt(196), y = 40 + r.nextInt(320);
            t[k] = (byte) x;
            t[k + 1] = (byte) (x >> 8);
            t[k + 2] = (byte) y;
            t[k + 3] = (byte) (y >> 8);
            t[k + 4] = (byte) r.nextInt(256);
            t[k + 5] = (byte) (40 + r.nextInt(61));
        }
        return t;
    }
}
