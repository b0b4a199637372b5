import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * More games with a descriptor that sets MoreGames_Impl "wap" and an address: the title menu
 * saves, asks with dialog 373 and hands the address to the device.
 */
public class MenuWapTest {

    @Test
    public void job06_wapMoreGamesSavesAsksAndOpensTheAddress() throws Exception {
        StringBuffer messages = new StringBuffer();
        Message.addListener((level, title, text, error) -> messages.append(text).append('\n'));
        Game.start("src/test/resources/wap.jad");
        Game.toTitleMenu(false);
        Game.app.soundManager.isPlaying(95);
        Game.idle();
        try {
            RecordStore.openRecordStore("simpets", false);
            fail("nothing is saved before More games");
        } catch (RecordStoreNotFoundException expected) {
        }
        Game.choose(6);
        assertEquals(373, ((LevelScreen) Game.top()).levelId);
        RecordStore store = RecordStore.openRecordStore("simpets", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the address to be opened", () -> messages.indexOf("http://example.com/games") >= 0);
    }
}
