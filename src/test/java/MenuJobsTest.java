/*
 * Drives one running MIDlet through start-up and the title menu by sending key presses and polling
 * the scene stack, then checks screens, texts, flags and the saved record. Game.start runs once in
 * start(), and the ascending name order makes each test begin where the one before left off. job01
 * ends on the title menu, the middle tests each come back to scene 70, and job99 ends the MIDlet.
 * shownColour and skipPage read and steer the splash pages, which show while the scene stack is
 * still empty; menu() casts the top scene for the menu tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs (JOBS.md 1-6, 14, 15), played on one MIDlet in order: start with sound on and
 * no pet, the title menu and its screens, and at the end quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Every test shares the GameApp started here, so flags, the stored language and the record
        // store carry over from test to test.
        Game.start();
    }

    /** The colour the game paints at the top left corner. */
    static int shownColour() {
        // A 240 by 320 off-screen image takes a full paint of the scenes, so the sampled colour
        // does not depend on what the emulator's display shows.
        Image image = Image.createImage(240, 320);
        try {
            Game.app.paintScenes(image.getGraphics());
        } catch (RuntimeException e) {   // a page switching while it is painted
            // -1 lies outside the masked range 0 to 0xffffff, so a failed paint never equals a
            // page colour.
            return -1;
        }
        int[] pixel = new int[1];
        // The pixel read is at (1, 1), one step in from the corner, as a 1 by 1 region with scan
        // length 1.
        image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        // Masking drops the alpha byte, so the value compares equal to page colours read the same
        // way in job01.
        return pixel[0] & 0xffffff;
    }

    /** A press shorter than one frame (the loop sleeps 10 ms), so it skips at most one page. */
    static void skipPage() throws Exception {
        Game.app.keyPressed(Game.RIGHT_SOFT);
        // Holding the key for 3 ms keeps the press inside one 10 ms frame, so it is seen once.
        Thread.sleep(3);
        Game.app.keyReleased(Game.RIGHT_SOFT);
        // Waiting 15 ms, more than one frame, lets a frame run with the key up, so the next press
        // counts as a new one.
        Thread.sleep(15);
    }

    static MenuScreen menu() {
        // The cast throws ClassCastException when the top scene is not a menu, which turns a wrong
        // screen into a test error.
        return (MenuScreen) Game.top();
    }

    @Test
    public void job01_fourSplashPagesThenTheSoundQuestionThenTheTitleMenu() throws Exception {
        for (int i = 0; i < 4; i++) {
            int[] pixel = new int[1];
            // Each page's expected colour is read from its own image at the pixel shownColour
            // samples, so the check follows the images rather than fixed colours.
            GameApp.loadImage(CodeTables.splashPages[i][0], 0).getRGB(pixel, 0, 1, 1, 1, 1, 1);
            int page = pixel[0] & 0xffffff;
            Game.waitFor("splash page " + (i + 1), () -> shownColour() == page);
            // While the splash pages show, no scene is on the stack yet.
            assertEquals(0, Game.app.sceneStack.size);
            if (i < 3)
                Game.waitFor("page " + (i + 1) + " skipped", () -> { skipPage(); return shownColour() != page; });
        }
        // The fourth page is skipped here, in a loop, until scene 77 (the sound question) is on
        // top.
        Game.waitFor("the sound question", () -> { skipPage(); return Game.sceneId() == 77; });
        Game.idle();
        LevelScreen question = (LevelScreen) Game.top();
        assertEquals(209, question.levelId);
        assertEquals("Turn the sound on?", Game.text(question.header));
        assertEquals("Yes", Game.text(question.selected));
        Game.press(Game.FIRE);
        Game.waitFor("the title menu", () -> Game.sceneId() == 70 && Game.idleNow());
        // Fire on the default Yes sets flag 1, the flag job03 switches with the sound line.
        assertTrue(Game.app.hasFlag(1));
        Game.app.soundManager.isPlaying(95);   // waits until the title music has been started
        Game.idle();
    }

    @Test
    public void job02_titleMenuMovesWrapsOpensEachScreenAndBackAsksToQuit() throws Exception {
        // no pet: Continue (2) is taken out and the items below it move up into its place
        int[] order = { 1, 3, 4, 5, 6, 1 };
        // Each step checks the selected command and that the highlight frame sits on its row; the
        // sixth check finds 1 again, so Down from the last item wraps to the first.
        for (int command : order) {
            assertEquals(command, menu().selected.param);
            assertEquals(menu().selected.posY, menu().frame.posY);
            Game.tap(Game.DOWN);
        }
        // Positions are held shifted left 12 bits, so entity 3 stands at y = 170 after moving up
        // into the place Continue would fill.
        assertEquals(170 << 12, Game.entity(3).posY);
        // The loop left the selection on 3; Up goes 3 to 1, then wraps backwards to 6.
        Game.tap(Game.UP);
        Game.tap(Game.UP);
        assertEquals(6, menu().selected.param);

        // Each pair is a menu command and the scene it opens; commands 5 and 6 both open scene 75,
        // and the right soft key goes back to 70.
        int[][] opens = { { 3, 76 }, { 4, 73 }, { 5, 75 }, { 6, 75 } };
        for (int[] open : opens) {
            Game.choose(open[0]);
            assertEquals(open[1], Game.sceneId());
            Game.tap(Game.RIGHT_SOFT);
            assertEquals(70, Game.sceneId());
        }
        Game.choose(1);
        // Command 1 opens the new-pet pages, scene 69; pressing the right soft key while 69 is on
        // top brings back the title menu.
        Game.waitFor("the new pet pages", () -> Game.sceneId() == 69 && Game.idleNow());
        Game.waitFor("the title menu again", () -> {
            if (Game.sceneId() == 69)
                Game.press(Game.RIGHT_SOFT);
            return Game.sceneId() == 70 && Game.idleNow();
        });

        // On the title menu the right soft key opens dialog 37, the quit question, with No
        // selected, and fire on No leaves the title in place.
        Game.tap(Game.RIGHT_SOFT);
        LevelScreen quit = (LevelScreen) Game.top();
        assertEquals(37, quit.levelId);
        assertEquals("No", Game.text(quit.selected));
        Game.tap(Game.FIRE);
        assertEquals(70, Game.sceneId());
    }

    @Test
    public void job03_optionsSwitchSoundAndVibrationOpenLanguageAndClose() throws Exception {
        Game.choose(3);
        assertEquals(76, Game.sceneId());
        // Fire switches the highlighted line, its label and its flag together: entity 2001 goes
        // with flag 1 and entity 2002 with flag 2.
        Entity sound = Game.entity(2001);
        Entity vibration = Game.entity(2002);
        assertEquals("On", Game.text(sound));
        assertEquals("On", Game.text(vibration));
        Game.tap(Game.FIRE);
        assertEquals("Off", Game.text(sound));
        assertFalse(Game.app.hasFlag(1));
        Game.tap(Game.FIRE);
        assertEquals("On", Game.text(sound));
        assertTrue(Game.app.hasFlag(1));
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals("Off", Game.text(vibration));
        assertFalse(Game.app.hasFlag(2));
        Game.tap(Game.FIRE);
        assertEquals("On", Game.text(vibration));
        assertTrue(Game.app.hasFlag(2));
        // Command 4 opens the language scene 79 and the right soft key returns to options; command
        // 5 closes options.
        Game.choose(4);
        assertEquals(79, Game.sceneId());
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(76, Game.sceneId());
        Game.choose(5);
        assertEquals(70, Game.sceneId());
    }

    @Test
    public void job04_languageMenuLabelsFollowTheSelectionAndTheChoiceIsStored() throws Exception {
        Game.choose(3);
        Game.choose(4);
        assertEquals(5, menu().items.size);
        TextField ok = (TextField) Game.entity(200);
        TextField back = (TextField) Game.entity(201);
        // The key labels change their text ids with the highlighted language, so each label is
        // shown in that language before it is chosen.
        assertEquals(348, ok.textId);
        assertEquals(343, back.textId);
        Game.tap(Game.DOWN);
        assertEquals(349, ok.textId);
        assertEquals("Retour", Game.text(back));
        Game.tap(Game.FIRE);
        // the first choice (nothing stored yet) goes on with the start-up: a fresh title menu
        Game.waitFor("the title menu", () -> Game.sceneId() == 70 && Game.idleNow());
        // After one Down, the stored value is 2.
        assertEquals(2, Game.app.getSavedLanguage());

        Game.choose(3);
        TextField close = (TextField) Game.entity(5);
        Game.choose(4);
        assertEquals(2, menu().selected.param);   // opens on the stored choice
        // The Close label is overwritten by hand; reading "Back" after the choice shows that open
        // scenes reload their texts.
        close.text[0] = 'X';
        // From the stored 2, two Downs move to 4, which is what gets saved.
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(4, Game.app.getSavedLanguage());
        assertEquals(76, Game.sceneId());
        assertEquals("Back", Game.text(close));   // the open scenes reloaded their texts
        Game.choose(5);
    }

    @Test
    public void job05_helpPagesTheTwoTextsAndTheTipsPage() throws Exception {
        Game.choose(4);
        assertEquals(73, Game.sceneId());
        Game.choose(1);
        assertEquals("Controls", Game.text(Game.entity(7000)));
        // Entities 7005 and 7004 are the markers for later and earlier pages; their visibility
        // follows the page shown.
        Entity more = Game.entity(7005);
        Entity earlier = Game.entity(7004);
        assertTrue(more.visible && !earlier.visible);
        Game.tap(Game.DOWN);
        assertTrue(more.visible && earlier.visible);
        Game.tap(Game.DOWN);
        assertTrue(!more.visible && earlier.visible);   // the third and last page
        Game.tap(Game.UP);
        Game.tap(Game.UP);
        assertTrue(more.visible && !earlier.visible);
        Game.tap(Game.RIGHT_SOFT);

        // Text 262 is swapped for 600 numbered lines to force more than sixteen pages, and the
        // finally block restores it for the later screens.
        byte[] controls = Game.app.stringTable[262];    // a text of more than sixteen pages
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 600; i++)
            lines.append(i).append('|');
        Game.app.stringTable[262] = (lines + "\0").getBytes();
        try {
            Game.choose(1);
            for (int page = 0; page < 17; page++)
                Game.tap(Game.DOWN);
            // history is read by reflection and holds each page's start offset; a start for page
            // 17 above page 16 shows paging goes on past sixteen.
            int[] starts = (int[]) Game.field(Game.top(), "history");
            assertTrue(starts[17] > starts[16]);
            assertTrue(Game.entity(7005).visible);
            Game.tap(Game.RIGHT_SOFT);
        } finally {
            Game.app.stringTable[262] = controls;
        }
        Game.choose(2);
        assertEquals("How to play", Game.text(Game.entity(7000)));
        Game.tap(Game.RIGHT_SOFT);
        Game.choose(3);
        assertEquals(72, Game.sceneId());
        // Command 3 opens the separate tips scene 72, and the right soft key returns through help
        // to the title.
        assertTrue(Game.text(Game.entity(7)).startsWith("TIPS"));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(73, Game.sceneId());
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(70, Game.sceneId());
    }

    @Test
    public void job06_aboutAndStaticMoreGamesShowTheirPages() throws Exception {
        Game.choose(5);
        assertEquals("About", Game.text(Game.entity(7000)));
        Game.tap(Game.RIGHT_SOFT);
        Game.choose(6);
        assertEquals(75, Game.sceneId());
        assertEquals("More games", Game.text(Game.entity(7000)));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(70, Game.sceneId());
    }

    @Test
    public void job14_titleMusicPlaysWhileSoundIsOn() throws Exception {
        assertTrue(Game.app.soundManager.isPlaying(95));
        Game.choose(3);
        // Fire on the first options line switches sound off and stops the title music; a second
        // fire starts it again.
        Game.tap(Game.FIRE);
        assertFalse(Game.app.soundManager.isPlaying(95));
        Game.tap(Game.FIRE);
        assertTrue(Game.app.soundManager.isPlaying(95));
        Game.choose(5);
    }

    @Test
    public void job15_hidingTheCanvasPausesTheMenuAndShowingItResumes() throws Exception {
        Display display = Display.getDisplay(Game.app);
        Displayable canvas = display.getCurrent();
        MenuScreen title = menu();
        // Showing another Displayable hides the canvas, which sets paused, hides the menu frame
        // and stops the music.
        display.setCurrent(new Form("other"));
        Game.waitFor("the pause", () -> Game.app.paused);
        assertFalse(title.frame.visible);
        assertFalse(Game.app.soundManager.isPlaying(95));
        display.setCurrent(canvas);
        Game.waitFor("the resume", () -> !Game.app.paused && title.frame.visible);
        // The Down after resuming must change the selection, showing that keys reach the menu
        // again.
        int before = title.selected.param;
        Game.tap(Game.DOWN);
        assertNotEquals(before, title.selected.param);
    }

    @Test
    public void job99_yesOnTheQuitQuestionEndsTheMidletWhichSaves() throws Exception {
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(37, ((LevelScreen) Game.top()).levelId);
        // Down moves the quit question from No to Yes.
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE);
        // GameApp.instance becomes null when the MIDlet has ended and saved, and only then is the
        // store read.
        Game.waitFor("the MIDlet to end", () -> GameApp.instance == null);
        RecordStore store = RecordStore.openRecordStore("simpets", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // readIntBE takes four bytes from offset 4, high byte first; only its low two bits are
        // checked, and the language is the single byte at 8.
        assertEquals(3, GameApp.readIntBE(record, 4) & 3);   // sound and vibration on
        assertEquals(4, record[8]);                          // the language chosen
    }
}
