import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 13 across a real restart: this JVM makes a pet and quits with MicroEmulator's file record
 * store in a temporary home; a second JVM starts the MIDlet on the same store.
 */
public class SaveLoadTest {

    static String meters() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++)
            b.append(Game.app.getMeter(i)).append(' ');
        return b.append(Game.app.getSkillLevel()).append(' ').append(Game.app.getHealth()).toString();
    }

    @Test
    public void thePetAndTheOptionsComeBackAfterARestart() throws Exception {
        File home = Files.createTempDirectory("simpets").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        Game.start("--rms", "file");
        Game.toTitleMenu(false);                    // sound off: option bit 1 cleared
        for (int i = 0; i < 7; i++)                 // new pet: four pages, two owner levels
            Game.tap(Game.FIRE);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74 && Game.idleNow());
        Game.tap(Game.RIGHT_SOFT);                  // dialog 35 over the first tip
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);                        // back to the title: the pet screen saves
        assertEquals(70, Game.sceneId());
        String saved = meters();
        Game.tap(Game.RIGHT_SOFT);                  // dialog 37: yes quits
        Game.tap(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", () -> GameApp.instance == null);

        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "SaveLoadTest")
                .redirectErrorStream(true).start();
        String result = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
            for (String line; (line = r.readLine()) != null;)
                if (line.startsWith("RESULT "))
                    result = line.substring(7);
        }
        child.waitFor();
        assertEquals("sound=false pet=true meters=" + saved + " scene=74", result);
    }

    /** The second start: reports what it read from the store and where it went. */
    public static void main(String[] args) throws Exception {
        Game.start("--rms", "file");
        String read = "sound=" + Game.app.hasFlag(1) + " pet=" + Game.app.isSleeping() + " meters=" + meters();
        Game.toSoundQuestion();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("a scene", () -> (Game.sceneId() == 74 || Game.sceneId() == 70) && Game.idleNow());
        System.out.println("RESULT " + read + " scene=" + Game.sceneId());
        System.exit(0);
    }
}
