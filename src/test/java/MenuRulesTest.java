/*
 * Checks the lower-level readers and the menu logic by calling them directly on scenes built
 * inside the tests, while the shared MIDlet waits on its splash pages. A hand-made string file
 * goes through loadStrings, and layouts are read step by step through loadStep. Menus and dialogs
 * wrap, and a text run is measured. load() drives a scene's loadStep until it reports 100, and
 * find() looks up an entity by tag. The name order puts start4, which moves the MIDlet on to the
 * sound question, after the table tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the menu jobs rest on: the string table reader, the layout reader, the menus' move and
 * wrap. They run on the splash pages, while no scene uses the tables; the last test answers the
 * sound question with a pet in the record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    static LevelScene load(LevelScene scene) {
        // loadStep returns the next progress value, so the loop stops at the first value of 100 or
        // more.
        for (int progress = 0; progress < 100;)
            progress = scene.loadStep(progress);
        return scene;
    }

    static Entity find(SpriteGroup scene, int tag) {
        // A linear search over the loaded sprites returns the first entity with the tag, or null
        // when none has it.
        for (int i = 0; i < scene.sprites.size; i++)
            if (((Entity) scene.sprites.items[i]).tag == tag)
                return (Entity) scene.sprites.items[i];
        return null;
    }

    @Test
    public void rules1_stringTableReadsLittleEndianLengthsAndUtf8() throws Exception {
        // The file holds a four-byte little-endian count, then for each string a two-byte
        // little-endian length and its UTF-8 bytes.
        byte[] umlaut = "Zurück".getBytes("UTF-8");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] { 3, 0, 0, 0 });               // 3 strings; the first is empty
        data.write(new byte[] { (byte) umlaut.length, 0 });
        data.write(umlaut);
        // The length is read low byte first, 200 + 1 × 256 = 456; reading 200 as a signed byte
        // would give -56.
        data.write(new byte[] { (byte) 200, 1 });            // 456: a low byte above 127
        for (int i = 0; i < 456; i++)
            data.write('a' + i % 26);
        // The file is written into the directory of the compiled test classes, and loadStrings is
        // then given only the file name.
        File root = new File(MenuRulesTest.class.getResource("/MenuRulesTest.class").toURI()).getParentFile();
        try (FileOutputStream out = new FileOutputStream(new File(root, "menu-rules.data"))) {
            out.write(data.toByteArray());
        }
        try {
            Game.app.loadStrings("menu-rules.data");
            assertEquals(3, Game.app.strings.length);
            assertEquals("", Game.app.strings[0]);
            assertEquals("Zurück", Game.app.strings[1]);
            // Each stringTable entry keeps the raw UTF-8 bytes and adds a zero terminator, so it
            // is one byte longer than the stored length.
            assertEquals(umlaut.length + 1, Game.app.stringTable[1].length);
            assertEquals(0, Game.app.stringTable[1][umlaut.length]);
            assertEquals(456, Game.app.strings[2].length());
            assertEquals(456, GameApp.byteStringLength(GameApp.getStringBytes(2)));
            // An id past the last string gives null.
            assertNull(GameApp.getStringBytes(3));
        } finally {
            // loadLanguage(80) reloads the game's own table in finally, so text 209 reads as the
            // game shows it again.
            Game.app.loadLanguage(80);
        }
        assertEquals("Turn the sound on?", Game.app.strings[209]);
    }

    @Test
    public void rules2_layoutReaderReadsTheHeaderThenEntitiesEightAtATime() {
        LevelScene dialog = new LevelScene(77);
        // Step 0 reads only the header, the bounds shifted 12 bits, and adds no entity; each later
        // step adds at most eight.
        assertEquals(1, dialog.loadStep(0));
        assertEquals(0, dialog.sprites.size);
        assertEquals(240 << 12, dialog.boundsWidth);
        assertEquals(320 << 12, dialog.boundsHeight);
        // 14 entities: progress steps by 100 / (14 / 8) = 57 a batch
        assertEquals(58, dialog.loadStep(1));
        assertEquals(8, dialog.sprites.size);
        assertEquals(100, dialog.loadStep(58));
        assertEquals(14, dialog.sprites.size);

        // Tag 99 becomes the left key label; it loads hidden, with its text id, alignment, style,
        // position and z order taken from the layout.
        TextField select = (TextField) find(dialog, 99);
        assertSame(select, dialog.leftKeyLabel);
        assertFalse(select.visible);
        assertEquals(13, select.textId);
        assertEquals(2, select.alignment);
        assertEquals(1, select.style);
        assertEquals(158 << 12, select.posX);
        assertEquals(304 << 12, select.posY);
        assertEquals(9 << 12, select.zOrder);
        assertEquals(3, find(dialog, 3).param);

        LevelScene languages = load(new LevelScene(79));
        AnimSprite third = (AnimSprite) find(languages, 3);
        assertEquals(2, third.sequenceId);
        assertEquals(3, third.param);

        AnimSprite marker = new AnimSprite();        // the new-pet pages take tags 310-314
        marker.tag = 314;
        // handleEvent returns true for tag 314, inside the new-pet range.
        assertTrue(new PetRoomScreen().handleEvent(marker));
    }

    @Test
    public void rules3_menusMoveAndWrap() {
        // The help menu loads three items and opens on command 1; Previous and Next wrap at both
        // ends.
        MenuScreen help = (MenuScreen) load(new MenuScreen(73));
        assertEquals(3, help.items.size);
        assertEquals(1, help.selected.param);
        assertEquals(3, help.selectPrevious().param);   // before the first: the last
        assertEquals(1, help.selectNext().param);       // past the last: the first
        assertEquals(2, help.selectNext().param);
        // refreshSelection moves the frame onto the selected item's row.
        help.refreshSelection();
        assertEquals(help.selected.posY, help.frame.posY);

        MenuScreen sorted = new MenuScreen(73);      // items are kept in tag order as they load
        for (int tag : new int[] { 3, 1, 2 }) {
            Entity item = new Entity();
            item.tag = tag;
            item.param = tag;
            // handleEvent inserts each item by tag, so adding 3, 1, 2 leaves them as 1, 2, 3.
            sorted.handleEvent(item);
        }
        for (int i = 0; i < 3; i++)
            assertEquals(i + 1, ((Entity) sorted.items.items[i]).tag);

        // a dialog wraps at its last filled line and skips locked lines
        LevelScreen dialog = new LevelScreen(0, 37, null);
        // The three slots hold params -1, 38 and 36; once the second is locked, Next goes from -1
        // straight to 36, then wraps to -1.
        dialog.addSlot(39, -1);
        dialog.addSlot(38, 38);
        dialog.addSlot(36, 36);
        load(dialog);
        dialog.update();
        dialog.locked[1] = true;
        assertEquals(-1, dialog.selected.param);
        assertEquals(36, dialog.selectNext().param);
        assertEquals(-1, dialog.selectNext().param);
        assertEquals(36, dialog.selectPrevious().param);
    }

    @Test
    public void rules4_aTextRunEndsAtTheEndOfItsBytes() {
        TextRenderer text = new TextRenderer();
        text.init(0);
        byte[] twoLines = "ab|cd".getBytes();       // no zero byte: the array ends the text
        // With no zero byte in the array, the run ends at the array's end and returns 5, the full
        // length; a lastHeight of two lines shows '|' starts a new line.
        assertEquals(5, text.drawTextRun(null, 0, 0, 100, 300, 0, twoLines, 0, 0, -1, true));
        assertEquals(2 * text.lineHeight, text.lastHeight);
    }

    @Test
    public void start4_noWithAPetClearsSoundAndOpensThePetScreen() throws Exception {
        Game.app.startNewGame();   // the record a finished new-pet flow leaves
        // toSoundQuestion brings the sound question up, and Down selects No.
        Game.toSoundQuestion();
        Game.tap(Game.DOWN);
        assertEquals("No", Game.text(((LevelScreen) Game.top()).selected));
        Game.press(Game.FIRE);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74);
        // No clears flag 1, and with a pet in the record the pet screen, scene 74, opens next.
        assertFalse(Game.app.hasFlag(1));
    }
}
