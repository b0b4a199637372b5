/*
 * Tests GameApp's byte-string helpers and its sprite reader on a minimal GameApp subclass, started
 * once in MicroEmulator's headless mode. start() launches the MIDlet only when no instance exists
 * and waits for it. The sprite tests build a resource in the layout ResourceGenerator.sprites
 * writes, save it as files next to the test classes and record its size in resourceSizes before
 * AnimSprite.load and SpriteCache read it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The core's rules, on a bare GameApp started in MicroEmulator's Headless mode.
 */
public class CoreTest {

    /** The smallest MIDlet on GameApp: no scenes, the loop idles. */
    public static class BareApp extends GameApp {
        public int initGame() { return 1; }
        public void onReset() { }
        public void onStart() { }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Skipped when an instance already exists in this JVM, so the MIDlet starts only once.
        if (GameApp.instance == null) {
            // Must be set before AWT loads for it to take effect.
            System.setProperty("java.awt.headless", "true");
            // A 240x320 resizable device, the system class loader, and the nested class named with
            // '$'.
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "CoreTest$BareApp" });
        }
        // Headless.main may return before the MIDlet sets instance, so this polls up to 100 × 50
        // ms = 5 s.
        for (int i = 0; i < 100 && GameApp.instance == null; i++) Thread.sleep(50);
        assertNotNull(GameApp.instance);
    }

    /**
     * The appended NUL gives copyCString a terminator to stop at.
     */
    static byte[] z(String s) {
        return GameApp.copyCString((s + "\0").getBytes());
    }

    static String str(byte[] b) {
        return new String(b, 0, GameApp.byteStringLength(b));
    }

    @Test
    public void formatStringFillsOnlyTheArgumentsPassed() {
        byte[][] args = { z("5"), z("9") };
        // Checks that %1 and %2 take the arguments up to the count, that %2 stays when the count
        // is 1, that a '%' without a digit is kept, and that a null template yields null.
        assertEquals("HP 5/9", str(GameApp.formatString(z("HP %1/%2"), args, 2)));
        assertEquals("HP 5/%2", str(GameApp.formatString(z("HP %1/%2"), args, 1)));
        assertEquals("100% %", str(GameApp.formatString(z("100% %"), args, 2)));
        assertNull(GameApp.formatString(null, args, 2));
    }

    /** Writes a sprite resource in the game's format: two sequences sharing one PNG. */
    static byte[] buildSprite() throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        byte[] image = png.toByteArray();
        int[] ids = { 0, 3 };
        // Uses the same sizes as the generator: 16 + 52 per sequence, one 20-byte frame (12 + 2
        // points) per sequence, and 12 table bytes per sequence, so imageOffset is 120 + 40 + 24 =
        // 184.
        int headers = 16 + 52 * ids.length;
        int frames = (12 + 4 * 2) * ids.length;
        int rects = 3 * 4 * ids.length;
        int imageOffset = headers + frames + rects;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(imageOffset + image.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        b.putInt(ids.length);
        for (int id : ids) {
            b.putInt(image.length).putShort((short) 40).putShort((short) 30).putShort((short) 20).putShort((short) 15);
            b.putShort((short) id).putShort((short) 0).putShort((short) 0).putShort((short) 2);
            b.putInt(0).putInt(imageOffset).putInt(0).putInt(1).putInt(1);
            b.put(new byte[12]);
        }
        for (int id : ids) {
            // The second int is what the test reads back as frameTimer (103 for sequence 3); the
            // points are (10, 4+id) and (18, 12).
            b.putInt(0).putInt(100 + id).putShort((short) 0).putShort((short) 0);
            b.putShort((short) 10).putShort((short) (4 + id)).putShort((short) 18).putShort((short) 12);
        }
        for (int id : ids) b.putShort((short) 0).putShort((short) 0);
        // Source sizes are 8x6 for sequence 0 and 5x6 for sequence 3; the test expects them
        // shifted left by 12.
        for (int id : ids) b.putShort((short) (8 - id)).putShort((short) 6);
        for (int id : ids) b.putShort((short) 0).putShort((short) 0);
        b.put(image);
        return b.array();
    }

    /** Writes the sprite resource under these ids, where the game's resource reader finds it. */
    static void installSprite(int... ids) throws Exception {
        byte[] data = buildSprite();
        File root = new File(CoreTest.class.getResource("/CoreTest.class").toURI()).getParentFile();
        // resourceSizes is indexed by id, so installed ids must stay below 4096 when the array is
        // created here.
        if (GameApp.instance.resourceSizes == null)
            GameApp.instance.resourceSizes = new int[4096];
        for (int id : ids) {
            try (FileOutputStream out = new FileOutputStream(new File(root, String.valueOf(id)))) {
                out.write(data);
            }
            GameApp.instance.resourceSizes[id] = data.length;
        }
    }

    @Test
    public void spriteReaderFindsSequencesPointsAndSizes() throws Exception {
        installSprite(4000);
        AnimSprite sprite = new AnimSprite();
        sprite.load(4000);
        assertNotNull(sprite.frameImage);
        assertEquals(8 << 12, sprite.width);
        sprite.setSequence(3, 0, false);
        assertEquals(3, sprite.sequenceId);
        assertEquals(103, sprite.frameTimer);
        assertEquals(5 << 12, sprite.width);
        assertEquals(6 << 12, sprite.height);
        int[] point = new int[2];
        sprite.getPointOffset(0, point);
        // Point 0 of sequence 3 is (10, 4+3).
        assertArrayEquals(new int[] { 10, 7 }, point);
        sprite.setSequence(3, 0, true);
        sprite.getPointOffset(1, point);
        // Flipped, the point's x is mirrored against the 40-wide frame: 40 - 18.
        assertArrayEquals(new int[] { 40 - 18, 12 }, point);
        assertNotNull(sprite.frameImage);
        // unknown ids past the end fall back to the last sequence
        sprite.setSequence(9, 0, false);
        assertEquals(3, sprite.sequenceId);
        assertSame(sprite.data.sequences[0].image, sprite.data.sequences[1].image);
    }

    @Test
    public void anotherSpriteOrVariantKeepsItsOwnImageAndCacheEntry() throws Exception {
        installSprite(4001, 4002);
        AnimSprite sprite = new AnimSprite();
        sprite.load(4001);
        sprite.load(4002);                          // the same sequence 0, unflipped
        assertSame(sprite.data.sequences[0].image, sprite.frameImage);

        SpriteCache plain = SpriteCache.acquire(4001, 0, false, (short) -1);
        // A different second argument must give a separate cache entry, and releasing that entry
        // must leave the plain one returned again.
        SpriteCache tinted = SpriteCache.acquire(4001, 4003, false, (short) -1);
        assertNotSame(plain, tinted);
        SpriteCache.release(tinted);
        assertSame(plain, SpriteCache.acquire(4001, 0, false, (short) -1));
    }

    @Test
    public void intToBytesWritesSignedDecimals() {
        // Checks the sign, zero, and a number with inner zeros.
        assertEquals("-45", str(GameApp.intToBytes(-45)));
        assertEquals("0", str(GameApp.intToBytes(0)));
        assertEquals("1200", str(GameApp.intToBytes(1200)));
    }
}
