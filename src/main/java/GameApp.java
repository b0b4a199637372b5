import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base MIDlet that owns the scene stack and runs the update and paint loop on its own thread.
 * Subclasses supply initGame, onReset and onStart, and startApp sets the static instance.
 */
public abstract class GameApp extends MIDlet implements Runnable, CodeTables {

    private Random          random;
    public boolean          started;
    public boolean          quit;
    public ObjectList       sceneStack;
    public SpriteGroup      loadingScene;
    public int              loadProgress;
    public int              pendingAction;
    public ObjectList       pendingScenes;
    public ObjectList       removalQueue;
    public int              keyState;
    public int              keyEdgeState;
    public boolean          needsFullRepaint;
    public boolean          skipNextPaint;
    public TextRenderer     textRenderer;
    public byte[][]         stringTable;
    public int[]            resourceSizes;
    public boolean          paused;
    public SoundManager     soundManager;
    public byte[][]         keyChars;
    public int              screenWidth;
    public int              screenHeight;
    public boolean          showFps;
    public boolean          showMemory;
    public boolean          fullScreen;
    public String[]         strings;
    public static GameApp   instance;
    public static Graphics  graphics;
    private GameCanvasView  canvas;
    private Thread          gameThread;
    public int              frameMillis;
    private long            lastTickMillis;
    public boolean          debugLog;
    public boolean          drawingMirrored;
    public long             elapsedMillis;
    public boolean          finished;
    public boolean          ignoreNotify;

    public GameApp() {
        random            = new Random();
        fullScreen        = true;
        keyChars          = new byte[11][];
        // Makes the first paint draw every layer.
        needsFullRepaint  = true;
        sceneStack        = new ObjectList();
        removalQueue      = new ObjectList();
        // -1 means no pending action. updateFrame treats any larger value as a request for
        // onReset.
        pendingAction     = -1;
        pendingScenes     = new ObjectList();
        strings           = null;
        canvas            = null;
        gameThread        = null;
        frameMillis       = 0;
        lastTickMillis    = 0L;
        debugLog          = false;
        drawingMirrored   = false;
        finished          = false;
    }

    public static final int min(int i, int j) {
        if (i < j)
            return i;
        else
            return j;
    }

    /**
     * abs(Integer.MIN_VALUE) stays negative because its negation overflows.
     */
    public static final int abs(int i) {
        if (i < 0)
            return -i;
        else
            return i;
    }

    /**
     * Fixed-point product with 12 fraction bits, where 4096 is 1.0. The long intermediate keeps
     * the product from overflowing before the shift. 8192 (2.0) times 6144 (1.5) gives 12288
     * (3.0).
     */
    public static final int mulFixed(int i, int j) {
        return (int)(((long)i * (long)j) >> 12);
    }

    /**
     * Fixed-point quotient with 12 fraction bits. A zero divisor throws ArithmeticException. 4096
     * / 20480 gives 819, which is 0.2 truncated.
     */
    public static final int divFixed(int i, int j) {
        return (int)(((long)i << 12) / (long)j);
    }

    /**
     * Digit-by-digit square root that takes in two input bits per pass and treats the input as
     * unsigned. 22 passes use the 32 input bits plus 12 zero bits, so the result is in the same
     * 12-bit fixed point: 16384 (4.0) gives 8192 (2.0).
     */
    public static final int sqrtFixed(int value) {
        int root = 0;
        int remainder = 0;
        int bits = value;
        // pass counts down from 21 to 0, giving 22 passes.
        int pass = 21;
        do {
            remainder = remainder << 2 | (int)(((long)bits & 0xc0000000L) >> 30);
            bits <<= 2;
            root <<= 1;
            int trial = (root << 1) + 1;
            // unsigned comparison
            if ((remainder & 0xffffffffL) >= (trial & 0xffffffffL)) {
                remainder -= trial;
                root++;
            }
        } while (pass-- != 0);
        return root;
    }

    /**
     * Writes vector scaled to length 1.0 into unit and returns its length, both in 12-bit fixed
     * point. (3.0, 4.0, 0) returns 20480 (5.0) and sets unit to (2457, 3276, 0).
     */
    public static final int normalize(int unit[], int vector[]) {
        int squareX = (int)(((long)vector[0] * (long)vector[0]) >> 12);
        int squareXY = squareX + (int)(((long)vector[1] * (long)vector[1]) >> 12);
        int length = squareXY + (int)(((long)vector[2] * (long)vector[2]) >> 12);
        // A zero vector, or one already of length 1.0, returns early and leaves unit untouched.
        // Returning the squared length there is exact, since both values equal their own square
        // roots.
        if (length == 0 || length == 4096)
            return length;
        length = sqrtFixed(length);
        int inverse = divFixed(4096, length);
        unit[0] = (int)(((long)vector[0] * (long)inverse) >> 12);
        unit[1] = (int)(((long)vector[1] * (long)inverse) >> 12);
        unit[2] = (int)(((long)vector[2] * (long)inverse) >> 12);
        return length;
    }

    /**
     * Needs instance, so it works only after startApp.
     */
    public static final int nextRandom() {
        return instance.random.nextInt();
    }

    public static final GameApp getInstance() {
        return instance;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    /**
     * The top scene may still be loading.
     */
    public final SpriteGroup getCurrentScene() {
        if (sceneStack.size > 0) {
            return (SpriteGroup)sceneStack.last();
        } else {
            return null;
        }
    }

    /**
     * The scene is stacked by a later updateFrame, not here, and only once no other scene is
     * loading.
     */
    public final void pushScene(SpriteGroup scene) {
        pendingScenes.add(scene);
    }

    /**
     * Queues the scene for removal by updateFrame, and queuing it twice adds nothing. Unhandled
     * presses are dropped so they do not reach the scene beneath.
     */
    public final void removeScene(SpriteGroup scene) {
        if (removalQueue.indexOf(scene) == -1)
            removalQueue.add(scene);
        keyEdgeState = 0;
    }

    /**
     * Queues every stacked and pending scene for removal, top first, and abandons any load in
     * progress. Pending scenes are hidden without ever being stacked.
     */
    public final void clearScenes() {
        for (int i = sceneStack.size - 1; i >= 0; i--) {
            Object scene = sceneStack.items[i];
            if (removalQueue.indexOf(scene) == -1)
                removalQueue.add(scene);
        }

        for (int j = pendingScenes.size - 1; j >= 0; j--) {
            Object scene = pendingScenes.items[j];
            if (removalQueue.indexOf(scene) == -1)
                removalQueue.add(scene);
        }

        pendingScenes.clear();
        loadingScene = null;
    }

    /**
     * Only the low 12 bits of id form the resource name, and mode does not affect the load. Any
     * failure returns null.
     */
    public static final Image loadImage(int id, int mode) {
        String path = new StringBuffer("/").append(id & 0xFFF).toString();
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception _ex) {
        }
        return image;
    }

    /**
     * The language index does not change which file is read.
     */
    public final void loadLanguage(int language) {
        loadStrings("lang2.data");
    }

    /**
     * Reads a 16-bit count, then for each string a 16-bit length and that many UTF-8 bytes.
     * stringTable keeps each string's bytes with a zero appended, and strings keeps the decoded
     * text. An IOException leaves the later entries null.
     */
    public final void loadStrings(String path) {
        InputStream dataStream    = null;
        try {
            dataStream = getClass().getResourceAsStream(path);
            // string count, low byte first
            byte lowByte = (byte)dataStream.read();
            byte highByte = (byte)dataStream.read();
            int count = combineShortLE(lowByte, highByte);
            stringTable = new byte[count][];
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                // each string is prefixed by its length, low byte first
                byte lengthLow = (byte)dataStream.read();
                byte lengthHigh = (byte)dataStream.read();
                byte bytes[] = new byte[combineShortLE(lengthLow, lengthHigh)];
                dataStream.read(bytes, 0, bytes.length);
                // one extra byte for the terminating 0
                stringTable[i] = new byte[bytes.length + 1];
                for (int j = 0; j < bytes.length; j++)
                    stringTable[i][j] = bytes[j];

                // add terminating byte to the end of the array
                stringTable[i][bytes.length] = 0;
                // new string from byte buffer
                strings[i] = new String(bytes, "UTF-8");
            }

        } catch (IOException _ex) {
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException _ex) {
                }
            }
        }
    }

    /**
     * Joins two possibly sign-extended bytes, low byte first, into an unsigned 16-bit value.
     * (byte)0xFF, 0 gives 255, and 0x34, 0x12 gives 0x1234.
     */
    public final int combineShortLE(int low, int high) {
        if (high < 0)
            high += 256;
        high <<= 8;
        int value = high + low;
        if (low < 0)
            value += 256;
        return value;
    }

    /**
     * Returns a new copy, so callers may change it without touching stringTable. Indexes outside
     * the table give null.
     */
    public static final byte[] getStringBytes(int index) {
        if (index >= 0 && index < instance.stringTable.length)
            return copyCString(instance.stringTable[index]);
        else
            return null;
    }

    /**
     * The low 12 bits of the id pick both the resource path and its size in resourceSizes. Null is
     * returned while resourceSizes is unset. Reads go on until the buffer is full or the stream
     * ends; on a failed read the buffer comes back as far as it was filled.
     */
    public static final byte[] loadResourceBytes(int id) {
        id &= 0xfff;
        byte data[] = null;
        if (instance.resourceSizes == null)
            return data;
        String path = new StringBuffer("/").append(id).toString();
        data = new byte[instance.resourceSizes[id]];
        try {
            InputStream stream = instance.getClass().getResourceAsStream(path);
            for (int n, filled = 0; filled < data.length && (n = stream.read(data, filled, data.length - filled)) > 0;)
                filled += n;
            stream.close();
        }
        catch (Exception _ex) {
        }
        return data;
    }

    public static final byte[] newByteArray(int i) {
        return new byte[i];
    }

    /**
     * Null counts as length 0. Otherwise the array must contain a zero byte.
     */
    public static final int byteStringLength(byte[] buffer) {
        int i = 0;
        if (buffer != null) {
            for (; buffer[i] != 0; i++);
        }
        return i;
    }

    /**
     * Returns the decimal text of value as zero-terminated ASCII. Zero becomes "0".
     */
    public static final byte[] intToBytes(int value) {
        // int to byte string
        byte b[] = null;
        int n = value;
        int digits = 0;
        int power = 1;
        // digits counts the minus sign plus each digit, so -45 gives 3 and a four-byte array
        // holding "-45" and a zero.
        if (n < 0) {
            digits++;
            n = -n;
        }
        for (; n / power != 0; digits++)
            power *= 10;

        int start = 0;
        if (digits != 0) {
            b = newByteArray(digits + 1);
            if (value < 0) {
                b[0] = 45;
                start = 1;
                value = -value;
            }
            for (int pos = digits; --pos >= start;) {
                int digit = value - 10 * (value / 10);
                b[pos] = (byte)(48 + digit);
                value /= 10;
            }

            b[digits] = 0;
        }
        else {
            b = newByteArray(2);
            b[0] = 48;
            b[1] = 0;
        }
        return b;
    }

    /**
     * Copies up to the first zero byte and terminates the copy. The source must contain a zero, or
     * the scan throws ArrayIndexOutOfBoundsException.
     */
    public static final byte[] copyCString(byte[] buffer) {
        byte[] b = null;
        int length = 0;
        for (; buffer[length] != 0; length++);

        length++;
        b = newByteArray(length);
        int i = 0;
        for (; buffer[i] != 0; i++)
            b[i] = buffer[i];

        b[i] = 0;
        return b;
    }

    // replaces %1..%9 in the source with the matching argument
    public static final byte[] formatString(byte[] source, byte[][] args, int argCount) {
        byte[] b = null;
        // Only the single digits 1 to 9 can name an argument, hence the clamp.
        if (argCount < 0)
            argCount = 0;
        if (argCount > 9)
            argCount = 9;
        // Two passes over the zero-terminated source: the first sizes the output and the second
        // fills it, so both must apply the same rules. A null source gives null.
        if (source != null) {
            int length = 0;
            int pos = 0;
            do {
                if (source[pos] == 0)
                    break;
                if (source[pos] == 37) {
                    int next = pos + 1;
                    int argIndex;
                    // %1 maps to args[0]. A percent sign before the terminator, before a digit
                    // beyond argCount, or before anything else is copied literally. With args "5"
                    // and "9", "HP %1/%2" gives "HP 5/9" for argCount 2 and "HP 5/%2" for argCount
                    // 1.
                    if (source[next] != 0 && (argIndex = source[next] - 49) >= 0 && argIndex < argCount) {
                        // A null argument counts as empty.
                        length += byteStringLength(args[argIndex]);
                        pos++;
                        continue;
                    }
                }
                length++;
                pos++;
            } while (true);

            b = newByteArray(length + 1);
            int readPos = 0;
            int writePos = 0;
            for (; source[readPos] != 0; readPos++) {
                if (source[readPos] == 37) {
                    int next = readPos + 1;
                    int argIndex;
                    if (source[next] != 0 && (argIndex = source[next] - 49) >= 0 && argIndex < argCount) {
                        int argLength = byteStringLength(args[argIndex]);
                        for (int i = 0; i < argLength; i++) {
                            b[writePos] = args[argIndex][i];
                            writePos++;
                        }

                        readPos++;
                        continue;
                    }
                }
                b[writePos] = source[readPos];
                writePos++;
            }

            b[writePos] = 0;
        }
        return b;
    }

    /**
     * Stores value big-endian in buffer[offset] to [offset + 3]: 0x01020304 becomes 01 02 03 04.
     */
    public static final void writeIntBE(int value, byte[] buffer, int offset) {
        int pos = offset + 4;
        // most significant byte first
        for (int n = 0; n < 4; n++) {
            pos--;
            buffer[pos] = (byte)(value & 0xff);
            value >>= 8;
        }

    }

    public static final int readIntBE(byte[] buffer, int offset) {
        int result = 0;
        for(int n = 0; n < 4; n++)
            result = result << 8 | buffer[offset++] & 0xff;

        return result;
    }

    /**
     * The byte at offset is least significant: 04 03 02 01 reads as 0x01020304.
     */
    public static final int readIntLE(byte[] buffer, int offset) {
        int result = 0;
        int pos = offset += 4;
        for (int n = 0; n < 4; n++) {
            pos--;
            result = result << 8 | buffer[pos] & 0xff;
        }

        return result;
    }

    /**
     * The result is unsigned, 0 to 65535, with the byte at offset as the low byte.
     */
    public static final int readShortLE(byte[] buffer, int offset) {
        int result = 0;
        int pos = offset += 2;
        for (int n = 0; n < 2; n++) {
            pos--;
            result = result << 8 | buffer[pos] & 0xff;
        }

        return result;
    }

    /**
     * Once the request is accepted the MIDlet ends itself. If platformRequest throws, the app
     * keeps running, and a null url does nothing.
     */
    public final void openUrl(String url) {
        if (url != null) {
            try {
                platformRequest(url);
                notifyDestroyed();
            }
            catch (Exception _ex) {
            }
        }
    }

    public final void flushFrame() {
        paintScenes(getGraphics());
        canvas.flushGraphics();
    }

    public abstract int initGame();

    public abstract void onReset();

    public abstract void onStart();

    public final void startApp() {
        // on the first start sets up the canvas and launches the game thread, later only resumes
        if (started) {
            resumeApp();
            return;
        }

        started = true;
        // instance is set first because the static helpers reach the app through it.
        instance = this;
        canvas = new GameCanvasView();
        Display.getDisplay(this).setCurrent(canvas);

        soundManager = new SoundManager();

        // apply canvas fullscreen mode if Fullscreen is specified in the JAD
        String fullscreenProperty = getAppProperty("Fullscreen");
        // A non-numeric Fullscreen value throws NumberFormatException out of startApp.
        if (fullscreenProperty != null)
            canvas.setFullScreenMode(Integer.parseInt(fullscreenProperty) == 1);
        else
            canvas.setFullScreenMode(true);
        // The screen mode gives the canvas a new buffer, so the graphics are taken after it.
        graphics = canvas.getGraphics();

        // set height if specified in the JAD
        String heightProperty = getAppProperty("ScreenHeight");
        if (heightProperty != null)
            screenHeight = Integer.parseInt(heightProperty);
        else
            screenHeight = canvas.getHeight();
        // set width if specified in the JAD
        String widthProperty = getAppProperty("ScreenWidth");
        if (widthProperty != null)
            screenWidth = Integer.parseInt(widthProperty);
        else
            screenWidth = canvas.getWidth();

        // draw the first frame
        flushFrame();
        onStart();
        // The game thread starts last, after the canvas, graphics, soundManager and screen size are
        // assigned.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    /**
     * Setting paused stops the game thread from updating and painting. updateFrame is then stepped
     * on this thread until every queued removal has been hidden. The lock waits for a frame update
     * the game thread has begun.
     */
    public final synchronized void pauseApp() {
        suspendScenes();

        // onPause runs over every stacked scene, top to bottom.
        for (int i = sceneStack.size; --i >= 0;) {
            SpriteGroup scene;
            if ((scene = (SpriteGroup)sceneStack.items[i]) != null)
                scene.onPause();
        }
        while (removalQueue.size > 0)
            updateFrame(0);

        System.gc();
    }

    /**
     * A zero from initGame, or an exception there, skips the loop and ends the app at once.
     */
    public final void run() {
        long paintStart = 0L;
        lastTickMillis = System.currentTimeMillis();

        try {
            if (initGame() == 0)
                quit = true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            quit = true;
        }

        while (!quit) {
            try {
                // frameMillis includes this 10 ms sleep plus the work of the previous frame.
                java.lang.Thread.sleep(10L);
                frameMillis = (int)(System.currentTimeMillis() - lastTickMillis);
                lastTickMillis = System.currentTimeMillis();
                synchronized (this) {
                    if (started && !paused) {
                        updateFrame(frameMillis);
                        soundManager.tickVibration(frameMillis);
                    }
                }

                if (showFps)
                    paintStart = System.currentTimeMillis();

                if (!paused) {
                    paintScenes(graphics);
                    if (showFps) {
                        elapsedMillis = System.currentTimeMillis() - paintStart;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 20, 20);
                        graphics.setColor(0xffffff);
                        // Shows the frame rate the paint alone would allow, so 25 ms shows 40.
                        graphics.drawString(Integer.toString(elapsedMillis == 0L ? 0 : 1000 / (int)elapsedMillis), 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    if (showMemory) {
                        int screenRight = 0;
                        // screen width
                        screenRight = screenWidth;
                        int boxX = screenRight - 80;
                        // amount of memory free
                        int freeMemory = (int)Runtime.getRuntime().freeMemory();
                        // Memory widget background
                        graphics.setColor(0);
                        graphics.fillRect(boxX, 0, 80, 20);
                        // memory amount text
                        graphics.setColor(0xffffff);
                        // Anchored TOP|RIGHT, so the number ends at the right edge of the 80-pixel
                        // box.
                        graphics.drawString(Integer.toString(freeMemory), screenRight, 0, Graphics.TOP | Graphics.RIGHT);
                    }

                    canvas.flushGraphics();
                }
            }
            catch (Exception e) {
                // An exception in one frame is logged and the loop goes on.
                System.out.println("exception on run");
                e.printStackTrace();
            }
        }

        try {
            instance.destroyApp(true);
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
        }
        instance.notifyDestroyed();
        // From here on static helpers that read instance must not run.
        instance = null;
    }

    public void suspendScenes() {
        // paused is set before the top scene's onCovered runs, so no further frames are updated or
        // painted. An exception from onCovered ends the app.
        paused = true;

        try {
            if (sceneStack.size > 0) {
                ((SpriteGroup)sceneStack.last()).onCovered();
                return;
            }
        }
        catch (Exception e) {
            if (debugLog)
                System.err.println(new StringBuffer("### app: ").append(e.toString()).append(" thrown from GameApp.onSuspend()").toString());
            quit = true;
        }
    }

    public void resumeApp() {
        paused = false;
    }

    /**
     * Each mapped key sets the same bit in keyState (held keys) and in keyEdgeState (presses not
     * yet handled). Digit n sets bit n, '*' 0x400, '#' 0x800, UP 0x1000, DOWN 0x2000, LEFT 0x4000,
     * RIGHT 0x8000, FIRE 0x10000, and codes -6 and -7 set 0x80000 and 0x40000.
     */
    public final boolean keyPressed(int keycode) {
        switch (keycode) {
        case Canvas.KEY_POUND:
            keyState |= 0x800;
            keyEdgeState |= 0x800;
            break;

        case Canvas.KEY_STAR:
            keyState |= 0x400;
            keyEdgeState |= 0x400;
            break;

        case Canvas.KEY_NUM0:
            keyState |= 1;
            keyEdgeState |= 1;
            break;

        case Canvas.KEY_NUM1:
            keyState |= 2;
            keyEdgeState |= 2;
            break;

        case Canvas.KEY_NUM2:
            keyState |= 4;
            keyEdgeState |= 4;
            break;

        case Canvas.KEY_NUM3:
            keyState |= 8;
            keyEdgeState |= 8;
            break;

        case Canvas.KEY_NUM4:
            keyState |= 0x10;
            keyEdgeState |= 0x10;
            break;

        case Canvas.KEY_NUM5:
            keyState |= 0x20;
            keyEdgeState |= 0x20;
            break;

        case Canvas.KEY_NUM6:
            keyState |= 0x40;
            keyEdgeState |= 0x40;
            break;

        case Canvas.KEY_NUM7:
            keyState |= 0x80;
            keyEdgeState |= 0x80;
            break;

        case Canvas.KEY_NUM8:
            keyState |= 0x100;
            keyEdgeState |= 0x100;
            break;

        case Canvas.KEY_NUM9:
            keyState |= 0x200;
            keyEdgeState |= 0x200;
            break;

        default:
            if (keycode == -6) {
                keyState |= 0x80000;
                keyEdgeState |= 0x80000;
            }
            else if (keycode == -7) {
                keyState |= 0x40000;
                keyEdgeState |= 0x40000;
            }
            else if (keycode != -8) {
                int gameAction;
                if ((gameAction = canvas.getGameAction(keycode)) != 0)
                    switch (gameAction) {
                    case Canvas.UP:
                        keyState |= 0x1000;
                        keyEdgeState |= 0x1000;
                        break;

                    case Canvas.LEFT:
                        keyState |= 0x4000;
                        keyEdgeState |= 0x4000;
                        break;

                    case Canvas.RIGHT:
                        keyState |= 0x8000;
                        keyEdgeState |= 0x8000;
                        break;

                    case Canvas.DOWN:
                        keyState |= 0x2000;
                        keyEdgeState |= 0x2000;
                        break;

                    case Canvas.FIRE:
                        keyState |= 0x10000;
                        keyEdgeState |= 0x10000;
                        break;
                    }
            }
            break;
        }
        // The key reaches the top scene only when no push is pending and that scene is not queued
        // for removal.
        if (sceneStack.size > 0 && pendingScenes.size == 0) {
            SpriteGroup scene = (SpriteGroup)sceneStack.last();
            if (removalQueue.indexOfFrom(scene, 0) == -1)
                return scene.consumesKey(keycode);
        }
        return false;
    }

    /**
     * Clears only the held bit. The edge bit stays until updateFrame handles it, so a press
     * released within one frame is still seen.
     */
    public final boolean keyReleased(int keycode) {
        switch (keycode) {
        case Canvas.KEY_POUND:
            keyState &= ~0x800;
            break;

        case Canvas.KEY_STAR:
            keyState &= ~0x400;
            break;

        case Canvas.KEY_NUM0:
            keyState &= ~1;
            break;

        case Canvas.KEY_NUM1:
            keyState &= ~2;
            break;

        case Canvas.KEY_NUM2:
            keyState &= ~4;
            break;

        case Canvas.KEY_NUM3:
            keyState &= ~8;
            break;

        case Canvas.KEY_NUM4:
            keyState &= ~0x10;
            break;

        case Canvas.KEY_NUM5:
            keyState &= ~0x20;
            break;

        case Canvas.KEY_NUM6:
            keyState &= ~0x40;
            break;

        case Canvas.KEY_NUM7:
            keyState &= ~0x80;
            break;

        case Canvas.KEY_NUM8:
            keyState &= ~0x100;
            break;

        case Canvas.KEY_NUM9:
            keyState &= ~0x200;
            break;

        default:
            if (keycode == -6 || keycode == 6)
                keyState &= ~0x80000;
            else if (keycode == -7 || keycode == 7)
                keyState &= ~0x40000;
            else if (keycode != -8) {
                int gameAction;
                if ((gameAction = canvas.getGameAction(keycode)) != 0)
                    switch (gameAction) {
                    case Canvas.UP:
                        keyState &= ~0x1000;
                        break;

                    case Canvas.LEFT:
                        keyState &= ~0x4000;
                        break;

                    case Canvas.RIGHT:
                        keyState &= ~0x8000;
                        break;

                    case Canvas.DOWN:
                        keyState &= ~0x2000;
                        break;

                    case Canvas.FIRE:
                        keyState &= ~0x10000;
                        break;
                    }
            }
            break;
        }

        // Unlike presses, releases reach the top scene even while a push is pending.
        if (sceneStack.size > 0) {
            SpriteGroup scene = (SpriteGroup)sceneStack.last();
            if (removalQueue.indexOfFrom(scene, 0) == -1)
                return scene.consumesKeyUp(keycode);
        }
        return false;
    }

    /**
     * Does one step per call, in fixed priority: one queued removal, else one queued push, else
     * the pending action, else a load step or an idle tick. Returns 1 after a removal, 2 after a
     * push, -1 when loading fails or update is non-zero after loading, and 0 otherwise.
     */
    public int updateFrame(int elapsedTime) {
        SpriteGroup scene = null;
        int clearKeyEdges = 1;
        // there are scenes awaiting removal
        if (removalQueue.size > 0) {
            scene = (SpriteGroup)removalQueue.items[0];
            removalQueue.removeAt(0);
            // index of scene in sceneStack
            int stackIndex = sceneStack.indexOfFrom(scene, 0);
            // onHide also runs for a scene that was never stacked, such as a pending scene queued
            // by clearScenes.
            scene.onHide();
            if (stackIndex != -1) {
                sceneStack.removeAt(stackIndex);
                scene.dispose();
            }

            if (sceneStack.size > 0) {
                scene = (SpriteGroup)sceneStack.last();
                // The newly exposed top scene gets onReset unless it is itself waiting for
                // removal.
                if (removalQueue.indexOfFrom(scene, 0) == -1)
                    scene.onReset();
            }
            else
            if ( // we are at the end of the removal queue
                    removalQueue.size == 0 &&
                    // there aren't any scenes pending addition to sceneStack
                    pendingScenes.size == 0 &&
                    // there are no pending actions
                    pendingAction == -1) {
                // exit
                if (debugLog)
                    System.err.println("### app: No more scenes. Killing app.");
                // The app quits only when the stack is empty and no removal, push or action is
                // queued.
                quit = true;
            }
            // After a stack change the next frame is not painted, and the one after it redraws
            // every layer.
            skipNextPaint = true;
            needsFullRepaint = true;
            return 1;
        }
        // there are scenes awaiting being added to sceneStack
        if (pendingScenes.size > 0 && loadingScene == null) {
            scene = (SpriteGroup)pendingScenes.items[0];
            pendingScenes.removeAt(0);
            // notify the scene that is being covered
            if (sceneStack.size > 0) {
                // The scene being covered gets onCovered before the new one is stacked.
                ((SpriteGroup)sceneStack.last()).onCovered();
            }
            // the new scene is loaded before it becomes idle
            loadingScene = scene;
            loadProgress = 0;
            skipNextPaint = true;
            needsFullRepaint = true;
            // The new scene joins the stack at once but counts as loading until load reports 100.
            sceneStack.add(scene);
            return 2;
        }
        // if a pending action has been established
        if (pendingAction > -1) {
            // Any value above -1 triggers onReset once and is then reset to -1.
            onReset();
            pendingAction = -1;
        }
        else
        if (sceneStack.size > 0) {
            // if a scene is being prepared
            if (loadingScene != null) {
                // dispatch the loading step until it completes or fails
                if (debugLog)
                    System.err.println("### app: dispatching onLoad");
                // loadStep takes and returns the progress. 100 or more finishes, a negative value
                // aborts, and anything else continues on the next frame.
                loadProgress = loadingScene.loadStep(loadProgress);
                if (loadProgress >= 100) {
                    scene = loadingScene;
                    loadingScene = null;
                    // loadProgress is finished
                    loadProgress = 100;
                    if (scene.update() != 0)
                        return -1;
                    else
                        skipNextPaint = true;
                } else
                if (loadProgress < 0) {
                    // On failure the scene stops loading but stays on sceneStack.
                    loadingScene = null;
                    return -1;
                }
            }
            else {
                if (debugLog)
                    System.err.println("### app: dispatching onIdle");
                scene = (SpriteGroup)sceneStack.last();
                // let the scene handle newly pressed keys
                if (keyEdgeState != 0) {
                    // Snapshot of the unhandled presses before the scene sees them.
                    int snapshot = keyEdgeState;
                    scene.handleInput();
                    // Only bits missing from the snapshot survive: a snapshot of 0x20 and a
                    // current value of 0x22 keep 0x02.
                    keyEdgeState = ~snapshot & keyEdgeState;
                }
                // The idle frame clears only the presses it handled, so keys pressed on the event
                // thread meanwhile reach the next frame.
                clearKeyEdges = 0;
                // The idle frame updates with the elapsed milliseconds, then re-sorts if needed.
                scene.update(elapsedTime);
                scene.sortIfNeeded();
            }
        }
        // Edge bits are dropped after a load step or an action, so presses made meanwhile never
        // reach a scene. Removal and push steps return earlier and keep them.
        if (clearKeyEdges != 0)
            keyEdgeState = 0;
        return 0;
    }

    public void paintScenes(Graphics g) {
        SpriteGroup scene = null;
        // skipNextPaint swallows exactly one paint and leaves the previous frame on screen.
        if (skipNextPaint) {
            skipNextPaint = false;
            return;
        }

        if (sceneStack.size > 0) {
            // A full repaint draws every stacked scene from bottom to top. Otherwise only the top
            // scene is redrawn.
            if (needsFullRepaint) {
                int i;
                for (i = 0; i < sceneStack.size; i++)
                    if ((scene = (SpriteGroup)sceneStack.items[i]) != null) {
                        // A scene that is still loading is drawn through paintLoading with its
                        // progress instead of its sprites.
                        if (scene == loadingScene)
                            scene.paintLoading(g, loadProgress);
                        else
                            scene.paintSprites(g);
                    }

                needsFullRepaint = false;
            }
            else
            if ((scene = (SpriteGroup)sceneStack.last()) != null)
                if (scene == loadingScene)
                    scene.paintLoading(g, loadProgress);
                else
                    scene.paintSprites(g);

            // The overlay is skipped while the top scene is loading. After a full repaint scene is
            // the last stacked entry, so a null last entry also skips it.
            if (scene == null || scene == loadingScene)
                return;
            // Only the top scene's soft key labels are drawn, and only while their viewport is
            // that scene.
            for (int j = 0; j < 2; j++) {
                Entity entity;
                switch (j) {
                case 0:
                    entity = scene.leftKeyLabel;
                    break;

                case 1:
                    entity = scene.rightKeyLabel;
                    break;

                default:
                    entity = null;
                    break;
                }
                if (entity != null && entity.viewport == scene) {
                    // draw the entity mirrored about the horizontal screen centre, then restore its position
                    entity.viewport = null;
                    int x = entity.posX;
                    int y = entity.posY;
                    int centreX = entity.left + (entity.width >> 1);
                    int displacement = x - centreX;
                    // Positions are fixed point with 12 fraction bits, so halfScreen is half the
                    // screen width in that unit. A 240-pixel screen gives 120 << 12.
                    int halfScreen = screenWidth << 12 >> 1;
                    // Moves the entity's centre to its mirror image across the screen centre and
                    // keeps the offset between posX and that centre. On a 240-pixel screen a
                    // centre at 40.0 lands at 200.0.
                    entity.setPosition(halfScreen + (halfScreen - centreX) + displacement, y);
                    drawingMirrored = true;
                    int left = entity.left;
                    int top = entity.top;
                    int right = entity.right;
                    int bottom = entity.bottom;
                    int originalLeft = left;
                    int originalTop = top;
                    // The box is clipped to the screen. The last two draw arguments are the number
                    // of pixels cut off the left and the top.
                    if (left < 0)
                        left = 0;
                    if (top < 0)
                        top = 0;
                    if (right > screenWidth << 12)
                        right = screenWidth << 12;
                    if (bottom > screenHeight << 12)
                        bottom = screenHeight << 12;
                    // Nothing is drawn when the clipped box is empty, as when the entity lies
                    // wholly off screen.
                    if (left < right && top < bottom)
                        entity.draw
                        (
                            g,
                            left >> 12,
                            top >> 12,
                            right - left >> 12,
                            bottom - top >> 12,
                            left - originalLeft >> 12,
                            top - originalTop >> 12
                        );
                    drawingMirrored = false;
                    entity.setPosition(x, y);
                    entity.viewport = scene;
                }
            }

        }
    }
}
