/*
 * Runs a virtual-pet game on top of GameApp, keeping one 315-byte save record whose fields are
 * read and written at fixed byte offsets, loaded from and written to the "simpets" record store
 * and reset for a new game. Game code builds text messages with startMessage, appendArgument or
 * appendValue and commitMessage into a 32-row queue, and the dequeue methods render the front row,
 * mark its event bits as seen in the record and shift the rest up. Equipment codes pack a slot in
 * the high 16 bits and one item bit in the low 16; using one equips the next, raises the level and
 * may pay a reward. At start, updateFrame shows splash pages, then initGame walks the startup menu
 * states, and onReset builds the scene chosen by pendingAction, which initGame and onCommand set.
 * Sound and vibration go through soundManager only while option bits 1 and 2 are on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * keyChars, sceneStack, soundManager, pendingAction, textRenderer, screenWidth and the other
 * members used here without a declaration come from GameApp or above.
 */
public class PetsApp extends GameApp {
    /**
     * Current key-character layout; the constructor sets -1 so the first setInputMode call is
     * never skipped as unchanged.
     */
    public int inputMode;
    /**
     * keyChars index last handled by updateKeyHint, or -1 for an unmapped key; it decides between
     * rebuilding the hint and rotating it.
     */
    public int lastKeyEntry;
    /**
     * Language currently loaded; setLanguage compares against it, while the chosen value is also
     * stored in save byte 8.
     */
    public int language;
    /**
     * Milliseconds left on the current splash page. It starts at 1 so the first update moves to
     * page 0, and 0 means the splash is over and initGame may act.
     */
    private int splashTimer;
    /**
     * Row of splashPages on screen; -1 before the first page, when paintScenes draws no
     * background.
     */
    private int splashIndex;
    /**
     * Image of the current splash page, dropped each time the page changes.
     */
    private Image splashImage;
    /**
     * Loaded once when the splash reaches page 3 and drawn over every splash page after that;
     * static, so it stays until releaseResources clears it.
     */
    public static Image titleImage;
    /**
     * Index into nextMenuStates; 0 means the startup sequence has not begun.
     */
    private int menuState;
    /**
     * Receives save bytes 10 to 20 in getPetName; callers get this same array, so the next call
     * overwrites what they hold.
     */
    private byte[] petNameBuffer = new byte[11];
    /**
     * Same role for the owner name, save bytes 26 to 36.
     */
    private byte[] ownerNameBuffer = new byte[11];
    // Persistent record kept in the "simpets" record store; values live at fixed offsets.
    private byte[] saveData = new byte[315];
    /**
     * Progress bar drawn by drawScene: sequence 0 for an empty cell, sequence 1 for a filled one.
     */
    private AnimSprite loadingSprite;
    /**
     * Text resource 111, drawn one line under the loading bar and reloaded by setLanguage.
     */
    private byte[] footerBytes;
    /**
     * Zero-terminated pet name that startNewGame writes into the record; startNewGame,
     * releaseResources and command 362 set it to null.
     */
    public byte[] petNameSource;
    /**
     * Four values startNewGame writes with setStat; command 362 zeroes them.
     */
    public int[] statValues = new int[4];
    /**
     * Zero-terminated owner name written by startNewGame, which then sets it to null.
     */
    public byte[] ownerNameSource;
    /**
     * Two values startNewGame writes with setFlagValue.
     */
    public int[] flagValues = new int[2];
    // Each queued message is a resource id followed by up to nine arguments, terminated by -9999.
    private int[][] messageQueue = new int[32][10];
    /**
     * Event code that popMessage records as seen when the matching row leaves the queue; 0 means
     * the row marks nothing.
     */
    private int[] messageTags = new int[32];
    /**
     * Number of rows in use, always at the front: popMessage shifts the rest up and commitMessage
     * appends at this index, up to 32.
     */
    public int queueCount;
    /**
     * Scratch argument texts for formatString, set to null after each message is built so they are
     * not kept.
     */
    private byte[][] argBuffers = new byte[10][];
    /**
     * Message being built, in the same ten-cell layout as a queue row; commitMessage copies it in.
     */
    private int[] pendingMessage = new int[10];
    /**
     * Cells used in pendingMessage, the id included; 0 means nothing to commit.
     */
    private int pendingCount;
    /**
     * Event code handed to commitMessage. startMessage leaves it alone, so it may be set before or
     * after starting a message; commitMessage and clearQueue reset it.
     */
    private int pendingTag;
    /**
     * Copy of the last row popMessage rendered with a non-zero id, kept for buildCurrentMessage.
     */
    private int[] currentMessage = new int[10];
    /**
     * Set true when pendingAction 0 builds TitleMenuScreen and false when pendingAction 3 builds
     * PetScreen.
     */
    public boolean inTutorial;
    /**
     * -1 until the application properties are read; then 0 does nothing, 1 shows AlbumScreen and 2
     * opens moreGamesUrl. Static, so later instances reuse the first reading.
     */
    public static int moreGamesMode = -1;
    /**
     * Trimmed MoreGames_WAP_URI value, possibly null; used only when moreGamesMode is 2.
     */
    public static String moreGamesUrl = null;

    /**
     * keyChars holds the characters each number key cycles through. Mode 0 has letters and
     * digits, mode 1 digits only, and mode 2 adds a space on entry 10. An unknown mode changes
     * nothing, including inputMode.
     */
    public final void setInputMode(int mode) {
        // The tables are left as they are when the mode is unchanged.
        if (inputMode == mode) {
            return;
        }
        // Each entry ends with a 0 byte, so its length is the number of characters the key cycles
        // through; entry 10 holds a character only in mode 2.
        switch (mode) {
            case 0: {
                this.keyChars[0] = new byte[]{'0', 0};
                this.keyChars[1] = new byte[]{'1', 0};
                this.keyChars[2] = new byte[]{'a', 'b', 'c', '2', 0};
                this.keyChars[3] = new byte[]{'d', 'e', 'f', '3', 0};
                this.keyChars[4] = new byte[]{'g', 'h', 'i', '4', 0};
                this.keyChars[5] = new byte[]{'j', 'k', 'l', '5', 0};
                this.keyChars[6] = new byte[]{'m', 'n', 'o', '6', 0};
                this.keyChars[7] = new byte[]{'p', 'q', 'r', 's', '7', 0};
                this.keyChars[8] = new byte[]{'t', 'u', 'v', '8', 0};
                this.keyChars[9] = new byte[]{'w', 'x', 'y', 'z', '9', 0};
                this.keyChars[10] = null;
                break;
            }
            case 1: {
                this.keyChars[0] = new byte[]{'0', 0};
                this.keyChars[1] = new byte[]{'1', 0};
                this.keyChars[2] = new byte[]{'2', 0};
                this.keyChars[3] = new byte[]{'3', 0};
                this.keyChars[4] = new byte[]{'4', 0};
                this.keyChars[5] = new byte[]{'5', 0};
                this.keyChars[6] = new byte[]{'6', 0};
                this.keyChars[7] = new byte[]{'7', 0};
                this.keyChars[8] = new byte[]{'8', 0};
                this.keyChars[9] = new byte[]{'9', 0};
                this.keyChars[10] = null;
                break;
            }
            case 2: {
                this.keyChars[0] = new byte[]{'0', 0};
                this.keyChars[1] = new byte[]{'1', 0};
                this.keyChars[2] = new byte[]{'a', 'b', 'c', '2', 0};
                this.keyChars[3] = new byte[]{'d', 'e', 'f', '3', 0};
                this.keyChars[4] = new byte[]{'g', 'h', 'i', '4', 0};
                this.keyChars[5] = new byte[]{'j', 'k', 'l', '5', 0};
                this.keyChars[6] = new byte[]{'m', 'n', 'o', '6', 0};
                this.keyChars[7] = new byte[]{'p', 'q', 'r', 's', '7', 0};
                this.keyChars[8] = new byte[]{'t', 'u', 'v', '8', 0};
                this.keyChars[9] = new byte[]{'w', 'x', 'y', 'z', '9', 0};
                this.keyChars[10] = new byte[]{' ', 0};
                break;
            }
            default: {
                return;
            }
        }
        // Set only after a known mode has filled the tables, so the default branch leaves
        // inputMode as it was.
        this.inputMode = mode;
    }

    /**
     * Shows in target the characters of the last pressed key, starting with the one source has
     * selected and wrapping round. Example: in mode 0, lastKey 4 selects entry 2 "abc2"; with
     * keyIndex 1 the hint reads "bc2a". A key with one character or none hides the hint, and
     * pressing the same key again while it shows rotates the text instead of rebuilding it.
     */
    public final void updateKeyHint(TextField source, TextField target) {
        byte[] buf;
        int index = -1;
        // lastKey is a single key bit: values 1 to 512 map to entries 0 to 9 and 2048 to entry 10;
        // any other value keeps index -1.
        switch (source.lastKey) {
            case 1: {
                index = 0;
                break;
            }
            case 2: {
                index = 1;
                break;
            }
            case 4: {
                index = 2;
                break;
            }
            case 8: {
                index = 3;
                break;
            }
            case 16: {
                index = 4;
                break;
            }
            case 32: {
                index = 5;
                break;
            }
            case 64: {
                index = 6;
                break;
            }
            case 128: {
                index = 7;
                break;
            }
            case 256: {
                index = 8;
                break;
            }
            case 512: {
                index = 9;
                break;
            }
            case 2048: {
                index = 10;
            }
        }
        // keyIndex is the position of the selected character inside the key's entry.
        int keyIndex = source.keyIndex;
        int length = 0;
        if (index != -1) {
            length = GameApp.byteStringLength(this.keyChars[index]);
        }
        // Also hidden when index is -1, since length then stays 0.
        if (length <= 1) {
            target.visible = false;
        } else if (this.lastKeyEntry != index || !target.visible) {
            int pos;
            // One extra byte for the terminator written after the loops.
            buf = GameApp.newByteArray(length + 1);
            pos = 0;
            // First the characters from keyIndex to the end, then those before it, so the selected
            // one leads.
            int k = keyIndex;
            while (true) {
                if (k >= length) break;
                buf[pos++] = this.keyChars[index][k];
                ++k;
            }
            int j = 0;
            while (true) {
                if (j >= keyIndex) break;
                buf[pos++] = this.keyChars[index][j];
                ++j;
            }
            // Spaces, which only mode 2's entry 10 contains, are shown as byte 31.
            int n = 0;
            while (true) {
                if (n >= length) break;
                if (buf[n] == 32) {
                    buf[n] = 31;
                }
                ++n;
            }
            buf[pos] = 0;
            target.setText(buf, true);
            target.visible = true;
        } else {
            // Same key with the hint visible: the first character moves after the others, a left
            // rotation by one.
            byte first = target.text[0];
            target.deleteChar(0);
            target.insertChar(length, first);
        }
        // Stored even for -1, so the next mapped key always rebuilds.
        this.lastKeyEntry = index;
    }

    /**
     * Languages 1 to 5 load language resources 80 to 84; other values are still stored. Scenes get
     * onFinish and the footer is reloaded so their text follows. Does nothing when the language is
     * unchanged.
     */
    public final void setLanguage(int language) {
        if (language != this.language) {
            switch (language) {
                case 1: {
                    this.loadLanguage(80);
                    break;
                }
                case 2: {
                    this.loadLanguage(81);
                    break;
                }
                case 3: {
                    this.loadLanguage(82);
                    break;
                }
                case 4: {
                    this.loadLanguage(83);
                    break;
                }
                case 5: {
                    this.loadLanguage(84);
                }
            }
            // Byte 8 is what getSavedLanguage returns and what initGame checks; 0 there means no
            // language chosen yet.
            saveData[8] = (byte) language;
            this.language = language;
            for (int i = 0; i < this.sceneStack.size; i++) {
                ((SpriteGroup) this.sceneStack.items[i]).onFinish();
            }
            this.footerBytes = GameApp.getStringBytes(111);
        }
    }

    /**
     * Save byte 8, 0 until a language is chosen.
     */
    public final int getSavedLanguage() {
        return saveData[8];
    }

    /**
     * Big-endian int at bytes 0 to 3; loadSave keeps a loaded record only when this reads 20.
     */
    private final int getSaveVersion() {
        return GameApp.readIntBE(saveData, 0);
    }

    private final void setSaveVersion(int value) {
        GameApp.writeIntBE(value, saveData, 0);
    }

    /**
     * Byte 9 holds 1 or 0; startNewGame sets it, and the answer to dialog 209 then jumps straight
     * to command 61.
     */
    private final void setSleeping(boolean sleeping) {
        saveData[9] = (byte) (sleeping ? 1 : 0);
    }

    /**
     * Coins are an int at 46; convertCoins moves them into xp and energy and zeroes them.
     */
    private final void setCoins(int value) {
        GameApp.writeIntBE(value, saveData, 46);
    }

    /**
     * Energy, int at 50.
     */
    private final void setEnergy(int value) {
        GameApp.writeIntBE(value, saveData, 50);
    }

    /**
     * Happiness, int at 54; addHappiness caps it and reduceHappiness floors it.
     */
    private final void setHappiness(int value) {
        GameApp.writeIntBE(value, saveData, 54);
    }

    /**
     * Item flag word at 198; only the bits in mask are cleared.
     */
    private final void clearItemFlags(int mask) {
        GameApp.writeIntBE(GameApp.readIntBE(saveData, 198) & ~mask, saveData, 198);
    }

    /**
     * Other bits of the same flagBits group are cleared first, so one flag per group stays set.
     * Example: group 6 and mask 2 clear bit 4, then set bit 2.
     */
    private final void setItemFlag(int mask) {
        this.clearConflictingFlags(mask);
        GameApp.writeIntBE(GameApp.readIntBE(saveData, 198) | mask, saveData, 198);
    }

    /**
     * flagBits is a zero-terminated list of groups. The first group sharing a bit with mask has
     * its other bits cleared, so only one flag per group stays set. A mask outside every group
     * clears nothing.
     */
    private final void clearConflictingFlags(int mask) {
        int index = 0;
        while (true) {
            if (CodeTables.flagBits[index] == 0) {
                return;
            }
            if ((mask & CodeTables.flagBits[index]) != 0) {
                break;
            }
            ++index;
        }
        this.clearItemFlags(CodeTables.flagBits[index] & ~mask);
    }

    /**
     * Four slot bitmasks at 282 to 297, one per slot 0 to 3; a set bit means tryEquip has accepted
     * that item of the slot.
     */
    private final void setSlotValue(int slot, int value) {
        GameApp.writeIntBE(value, saveData, 282 + 4 * slot);
    }

    private final int getSlotValue(int slot) {
        return GameApp.readIntBE(saveData, 282 + 4 * slot);
    }

    /**
     * Four equip records at 298 to 313, kept by tryEquip in ascending order with zeros after the
     * last code.
     */
    private final void setRecordValue(int record, int value) {
        GameApp.writeIntBE(value, saveData, 298 + 4 * record);
    }

    /**
     * Level, int at 58, raised by one on each successful useEquipment call.
     */
    private final void setLevel(int value) {
        GameApp.writeIntBE(value, saveData, 58);
    }

    /**
     * Any non-zero byte 9 counts as sleeping.
     */
    public final boolean isSleeping() {
        if (saveData[9] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Byte 20 is never written by setPetName; startNewGame and loadSave's defaults leave it 0, so
     * the copy ends in a terminator unless a loaded record holds something else there.
     */
    public final byte[] getPetName() {
        System.arraycopy(saveData, 10, this.petNameBuffer, 0, 11);
        return this.petNameBuffer;
    }

    /**
     * Copies at most ten bytes to 10 to 19 and zero-fills the rest. Example: length 3 sets bytes
     * 10 to 12 and clears 13 to 19.
     */
    public final void setPetName(byte[] name, int length) {
        int index = 0;
        for (index = 0; index < 10 && index < length; ++index) {
            saveData[10 + index] = name[index];
        }
        while (index < 10) {
            saveData[10 + index] = 0;
            ++index;
        }
    }

    /**
     * Bytes 37 and up, read unsigned as 0 to 255; startNewGame fills indexes 0 and 1.
     */
    public final int getFlagValue(int index) {
        return saveData[37 + index] & 255;
    }

    public final void setFlagValue(int index, int value) {
        saveData[37 + index] = (byte) value;
    }

    /**
     * Option bits, int at 4. Bit 1 gates sound and bit 2 vibration; loadSave defaults both on, and
     * the answer to dialog 209 sets or clears bit 1.
     */
    public final boolean hasFlag(int mask) {
        if ((GameApp.readIntBE(saveData, 4) & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void clearFlag(int mask) {
        GameApp.writeIntBE(GameApp.readIntBE(saveData, 4) & ~mask, saveData, 4);
    }

    public final void setFlag(int mask) {
        GameApp.writeIntBE(GameApp.readIntBE(saveData, 4) | mask, saveData, 4);
    }

    /**
     * Bytes 26 to 36; setOwnerName writes 26 to 35, leaving 36 as byte 20 is left for the pet
     * name.
     */
    public final byte[] getOwnerName() {
        System.arraycopy(saveData, 26, this.ownerNameBuffer, 0, 11);
        return this.ownerNameBuffer;
    }

    /**
     * Same rule as setPetName: at most ten bytes, the rest zero.
     */
    public final void setOwnerName(byte[] name, int length) {
        int index = 0;
        for (index = 0; index < 10 && index < length; ++index) {
            saveData[26 + index] = name[index];
        }
        while (index < 10) {
            saveData[26 + index] = 0;
            ++index;
        }
    }

    /**
     * Bytes 21 and up, read unsigned; startNewGame fills indexes 0 to 3, and stat 0 picks the
     * sound rows in playRandomSound.
     */
    public final int getStat(int index) {
        return saveData[21 + index] & 255;
    }

    public final void setStat(int index, int value) {
        saveData[21 + index] = (byte) value;
    }

    /**
     * Byte 40, set from findItemSlot or to 0 by onCommand.
     */
    public final int getAge() {
        return saveData[40] & 255;
    }

    public final void setAge(int age) {
        saveData[40] = (byte) age;
    }

    /**
     * Byte 41, read unsigned.
     */
    public final int getMood() {
        return saveData[41] & 255;
    }

    public final void setMood(int mood) {
        saveData[41] = (byte) mood;
    }

    /**
     * Xp, int at 42; subtractXp does not clamp it, so it may go negative.
     */
    public final void setXp(int xp) {
        GameApp.writeIntBE(xp, saveData, 42);
    }

    public final int getXp() {
        return GameApp.readIntBE(saveData, 42);
    }

    public final int getCoins() {
        return GameApp.readIntBE(saveData, 46);
    }

    public final int getEnergy() {
        return GameApp.readIntBE(saveData, 50);
    }

    public final int getHappiness() {
        return GameApp.readIntBE(saveData, 54);
    }

    /**
     * Meters are ints from 70, four bytes each; startNewGame fills indexes 0 to 4.
     */
    public final int getMeter(int index) {
        return GameApp.readIntBE(saveData, 70 + index * 4);
    }

    public final void setMeter(int index, int value) {
        GameApp.writeIntBE(value, saveData, 70 + index * 4);
    }

    /**
     * Int at 62; startNewGame sets it to 1.
     */
    public final int getSkillLevel() {
        return GameApp.readIntBE(saveData, 62);
    }

    public final void setSkillLevel(int level) {
        GameApp.writeIntBE(level, saveData, 62);
    }

    /**
     * Int at 66.
     */
    public final int getHealth() {
        return GameApp.readIntBE(saveData, 66);
    }

    public final void setHealth(int health) {
        GameApp.writeIntBE(health, saveData, 66);
    }

    /**
     * Counters are ints from 90, four bytes each; startNewGame sets counter 4 to 409600.
     */
    public final int getCounter(int index) {
        return GameApp.readIntBE(saveData, 90 + index * 4);
    }

    public final void setCounter(int index, int value) {
        GameApp.writeIntBE(value, saveData, 90 + index * 4);
    }

    /**
     * Tests the item flag word at 198, where setItemFlag keeps one flag per group.
     */
    public final boolean hasItemFlag(int mask) {
        if ((GameApp.readIntBE(saveData, 198) & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts are ints from 202, indexed by column 5 of entryRules.
     */
    public final int getItemCount(int index) {
        return GameApp.readIntBE(saveData, 202 + index * 4);
    }

    public final void setItemCount(int index, int value) {
        GameApp.writeIntBE(value, saveData, 202 + index * 4);
    }

    /**
     * Record index 0 to 3 is read at 298 + 4 * index.
     */
    public final int getRecordValue(int index) {
        return GameApp.readIntBE(saveData, 298 + 4 * index);
    }

    public final int getLevel() {
        return GameApp.readIntBE(saveData, 58);
    }

    /**
     * bits packs a slot in its high 16 bits and a mask in its low 16, the layout of equip codes.
     * Example: 131076 is slot 2, mask 4.
     */
    public final boolean hasSlotBit(int bits) {
        if ((this.getSlotValue(bits >> 16 & 65535) & (bits & 65535)) != 0) {
            return true;
        }
        return false;
    }

    // Queues a one-time event message; the sign bit selects the second set of seen-event bits.
    public final void triggerEvent(int code) {
        int k;
        // Neither 0 nor MIN_VALUE carries any event bit.
        if (code == 0) {
            return;
        }
        if (code == Integer.MIN_VALUE) {
            return;
        }
        // The sign bit chooses both the eventMessages row and the seen-bit word, 248 for group 0
        // and 252 for group 1.
        int group = (code & Integer.MIN_VALUE) != 0 ? 1 : 0;
        int offset = 0;
        if ((code & Integer.MIN_VALUE) != 0) {
            offset = 4;
        }
        // The low 31 bits are the event bits checked against the seen word.
        int bits = code & Integer.MAX_VALUE;
        // The event is queued only while its seen bit is clear. That bit is set later, in
        // popMessage, when the message leaves the queue, so triggering the same code twice before
        // then queues it twice.
        if ((GameApp.readIntBE(saveData, 248 + offset) & bits) == 0) {
            // Ends with bits == 1 << k, so code 16 gives k 4; when bits has more than one bit set,
            // no k matches and the loop runs until k is 31.
            k = 0;
            for (int v = 1; k < 31 && (v & bits) != bits; v <<= 1, ++k) {
            }
            int message;
            // A negative entry means the event has no message; the follow-up switch below still
            // runs.
            if ((message = CodeTables.eventMessages[group][k]) > -1) {
                // These codes pass 2001, stored as -2001, which popMessage renders as the owner
                // name. Negative labels are group-1 codes, for example -2147483644 is MIN_VALUE |
                // 4.
                switch (code) {
                    case -2147483644:
                    case -2147483632:
                    case -2147483584:
                    case -2143289344:
                    case 1:
                    case 8:
                    case 16:
                    case 32:
                    case 1024:
                    case 2048:
                    case 1048576:
                    case 2097152:
                    case 4194304:
                    case 8388608:
                    case 16777216:
                    case 33554432:
                    case 67108864:
                    case 134217728:
                    case 268435456:
                    case 536870912: {
                        this.startMessage(message);
                        this.appendArgument(2001);
                        // Set before commitMessage so the row carries the code and popMessage
                        // marks it seen.
                        this.pendingTag = code;
                        this.commitMessage();
                        break;
                    }
                    // MIN_VALUE | 32768; its argument is the number of codeTiers entries over all
                    // four columns, each column ending at its first negative value.
                    case -2147450880: {
                        int total = 0;
                        for (int col = 0; col < 4; ++col) {
                            for (int row = 0; CodeTables.codeTiers[row][col] >= 0; ++row) {
                                ++total;
                            }
                        }
                        this.startMessage(message);
                        this.appendValue(total);
                        this.pendingTag = code;
                        this.commitMessage();
                        break;
                    }
                    default: {
                        // queueMessage's startMessage leaves pendingTag in place, so the code
                        // still reaches the committed row.
                        this.pendingTag = code;
                        this.queueMessage(message);
                    }
                }
            }
        }
        // Runs even when nothing was queued above. The follow-ups are group-1 events, which are
        // not cases here, so the recursion stops after one level.
        switch (code) {
            case 1048576:
            case 2097152: {
                // Group-1 code 1 fires only when item counts 0 to 3 are all zero.
                if (this.getItemCount(0) != 0 || this.getItemCount(1) != 0 || this.getItemCount(2) != 0 || this.getItemCount(3) != 0) break;
                this.triggerEvent(Integer.MIN_VALUE | 1);
                break;
            }
            case 134217728:
            case 268435456: {
                // Group-1 code 2 fires only when item count 7 is zero.
                if (this.getItemCount(7) != 0) break;
                this.triggerEvent(Integer.MIN_VALUE | 2);
            }
        }
    }

    public final void startNewGame() {
        // Clearing starts at 9, so the version, the option bits and the language byte survive a new
        // game. Everything else, including the name terminators at 20 and 36, goes back to zero.
        for (int i = 9; i < 315; ++i) {
            saveData[i] = 0;
        }
        // Needs petNameSource and ownerNameSource filled before the call; both are set to null at
        // the end.
        this.setPetName(this.petNameSource, GameApp.byteStringLength(this.petNameSource));
        for (int i = 0; i < 4; ++i) {
            this.setStat(i, this.statValues[i]);
        }
        for (int i = 0; i < 2; ++i) {
            this.setFlagValue(i, this.flagValues[i]);
        }
        this.setOwnerName(this.ownerNameSource, GameApp.byteStringLength(this.ownerNameSource));
        // Meters 0 to 3 start at 327680, which is 80 << 12, and meter 4 at 163840, which is 40 <<
        // 12.
        for (int i = 0; i < 5; ++i) {
            if (i == 4) {
                this.setMeter(i, 163840);
                continue;
            }
            this.setMeter(i, 327680);
        }
        // 245760 is 60 << 12, out of the 409600 cap addHappiness keeps.
        this.setHappiness(245760);
        this.setXp(25);
        int i = 0;
        // startingItems lists starting items and ends at a negative index; startingEquipCodes
        // lists starting equip codes and ends at zero.
        while (CodeTables.startingItems[i] >= 0) {
            this.applyItemEffect(CodeTables.startingItems[i]);
            ++i;
        }
        this.setSkillLevel(1);
        // 409600 is 100 << 12.
        this.setCounter(4, 409600);
        i = 0;
        while (CodeTables.startingEquipCodes[i] != 0) {
            // Runs after the record was cleared, so every equip record is free; codes tryEquip
            // rejects are skipped without notice.
            this.tryEquip(CodeTables.startingEquipCodes[i]);
            ++i;
        }
        // With byte 9 set, answering dialog 209 goes straight to command 61.
        this.setSleeping(true);
        this.petNameSource = null;
        this.ownerNameSource = null;
        // Empties the queue by count only; the pending message and the row contents stay as they
        // were.
        this.queueCount = 0;
    }

    /**
     * No cap; the coins wait for convertCoins.
     */
    public final void addCoins(int amount) {
        this.setCoins(this.getCoins() + amount);
    }

    public final void subtractXp(int amount) {
        this.setXp(this.getXp() - amount);
    }

    /**
     * The whole coin balance is added to both xp and energy, then coins go to zero. Example: 500
     * coins add 500 to each.
     */
    public final void convertCoins() {
        int amount = this.getCoins();
        this.setXp(this.getXp() + amount);
        this.setEnergy(this.getEnergy() + amount);
        this.setCoins(0);
    }

    /**
     * A non-zero column 4 is a flag mask: the item is owned once and setItemFlag sets it
     * exclusively in its group. Otherwise column 5 names a count slot, raised by an amount chosen
     * by index: 14 for 0 and 1, 5 for 2 and 4, 2 for 3, 10 for 5 and 22, and 1 for the rest.
     */
    public final void applyItemEffect(int index) {
        int flag;
        if ((flag = CodeTables.entryRules[index][4]) != 0) {
            this.setItemFlag(flag);
            return;
        }
        int amount = 1;
        switch (index) {
            case 0:
            case 1: {
                amount = 14;
                break;
            }
            case 2:
            case 4: {
                amount = 5;
                break;
            }
            case 3: {
                amount = 2;
                break;
            }
            case 5:
            case 22: {
                amount = 10;
            }
        }
        int slot = CodeTables.entryRules[index][5];
        this.setItemCount(slot, this.getItemCount(slot) + amount);
    }

    /**
     * Costs the absolute value of column 2 in xp, whatever its sign in the table.
     */
    public final void useItem(int index) {
        this.applyItemEffect(index);
        this.subtractXp(GameApp.abs(CodeTables.entryRules[index][2]));
    }

    /**
     * Stackable means no flag mask in column 4.
     */
    public final boolean isStackable(int index) {
        if (CodeTables.entryRules[index][4] == 0) {
            return true;
        }
        return false;
    }

    /**
     * A count for stackable items; 1 or 0 for flagged ones, by whether the flag is set.
     */
    public final int getItemAmount(int index) {
        if (this.isStackable(index)) {
            return this.getItemCount(CodeTables.entryRules[index][5]);
        }
        if (this.hasItemFlag(CodeTables.entryRules[index][4])) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks sideBlocks rows 1 then 0 for column 1 equal to item and returns the matching row. No
     * match also returns 0, so a miss looks like a match on row 0.
     */
    public final int findItemSlot(int item) {
        int slot = 2;
        do {
            if (--slot < 0) {
                return 0;
            }
        } while (CodeTables.sideBlocks[slot][1] != item);
        return slot;
    }

    /**
     * Defaults come first: option bits 1 and 2 on, language 0, version 20. They stand when the store
     * is absent, holds no record, or cannot be read.
     */
    public final void loadSave() {
        // Defaults are built before reading, so a failed or shorter read leaves them in every byte
        // not overwritten.
        for (int i = 0; i < 315; ++i) {
            saveData[i] = 0;
        }
        // Bits 1 and 2: sound and vibration on.
        this.setFlag(3);
        // Only the field becomes 1; byte 8 stays 0, and onStart resets the field to 0 right after
        // this call.
        this.language = 1;
        saveData[8] = 0;
        this.setSaveVersion(20);
        try {
            RecordStore store;
            // Opened without creating it, so a missing store throws and is caught below, leaving
            // the defaults.
            if ((store = RecordStore.openRecordStore("simpets", false)) != null) {
                try {
                    if (store.getNumRecords() >= 1) {
                        // Record 1 is copied over saveData from byte 0.
                        store.getRecord(1, saveData, 0);
                    }
                } finally {
                    // Closed even when the read throws.
                    store.closeRecordStore();
                }
            }
        }
        catch (Exception ignored) {
        }
        // A record with any other version is discarded and the same defaults rebuilt.
        if (this.getSaveVersion() != 20) {
            for (int i = 0; i < 315; ++i) {
                saveData[i] = 0;
            }
            this.setFlag(3);
            this.language = 1;
            saveData[8] = 0;
            this.setSaveVersion(20);
        }
    }

    /**
     * Record 1 is overwritten when present and added otherwise. Any store error is swallowed and
     * nothing is written; the store is closed either way.
     */
    public final void writeSave() {
        try {
            RecordStore store;
            // true creates the store when it does not exist yet.
            if ((store = RecordStore.openRecordStore("simpets", true)) != null) {
                try {
                    if (store.getNumRecords() >= 1) {
                        // All 315 bytes are written each time.
                        store.setRecord(1, saveData, 0, 315);
                    } else {
                        store.addRecord(saveData, 0, 315);
                    }
                } finally {
                    store.closeRecordStore();
                }
                return;
            }
        }
        catch (Exception ignored) {
        }
        return;
    }

    /**
     * A dialog whose answer 38 carries action 38 and answer 39 carries -1.
     */
    public final void showDialog(int id) {
        this.pushDialog(id, 38);
    }

    /**
     * id is passed as both LevelScreen arguments; slot 39 gets -1 and slot 38 gets action.
     */
    public final void pushDialog(int id, int action) {
        LevelScreen dialog;
        (dialog = new LevelScreen(id, id, null)).addSlot(39, -1);
        dialog.addSlot(38, action);
        this.pushScene(dialog);
    }

    /**
     * Slots 2, 8 and 1 carry the args onCommand handles under command 35; always returns true.
     */
    public final boolean showMainMenu() {
        LevelScreen menu;
        int id = 35;
        (menu = new LevelScreen(id, id, null)).addSlot(36, -1);
        menu.addSlot(2, 2);
        menu.addSlot(8, 8);
        menu.addSlot(1, 1);
        this.pushScene(menu);
        return true;
    }

    /**
     * Renders the front row and removes it; dequeuePositive and dequeueNegative check the id's
     * sign first. Returns null on an empty queue, and also when the front id is 0, though that row
     * is still removed and its tag still recorded.
     */
    private final byte[] popMessage() {
        byte[] template;
        byte[] result;
        template = null;
        result = null;
        if (this.queueCount <= 0) {
            return result;
        }
        if (this.messageQueue[0][0] != 0) {
            template = GameApp.getStringBytes(this.messageQueue[0][0]);
            int i = 0;
            while (true) {
                int value;
                // At most nine arguments, in cells 1 to 9; -9999 ends them early.
                if (i >= 9) break;
                if ((value = this.messageQueue[0][i + 1]) == -9999) break;
                // -2001 is the owner name, other negatives are text resources by their positive
                // id, and values 0 and up print as numbers.
                if (value == -2001) {
                    this.argBuffers[i] = GameApp.copyCString(this.getOwnerName());
                } else if (value < 0) {
                    this.argBuffers[i] = GameApp.getStringBytes(-value);
                } else {
                    this.argBuffers[i] = GameApp.intToBytes(value);
                }
                ++i;
            }
            // With no arguments the template comes back unformatted.
            if (i > 0) {
                result = GameApp.formatString(template, this.argBuffers, i);
                while (--i >= 0) {
                    if (this.argBuffers[i] == null) continue;
                    this.argBuffers[i] = null;
                }
            } else {
                result = template;
            }
            // Kept so buildCurrentMessage can render the same message again after it has left the
            // queue.
            int col = 0;
            while (true) {
                if (col >= 10) break;
                this.currentMessage[col] = this.messageQueue[0][col];
                ++col;
            }
        }
        // Marks the row's event as seen: the sign bit picks word 252 over 248 and the low 31 bits
        // are ORed in. Example: tag MIN_VALUE | 2 sets bit 2 in the word at 252, which makes
        // triggerEvent skip that code from then on.
        if (this.messageTags[0] != 0) {
            int offset;
            int bits = this.messageTags[0];
            offset = 0;
            if ((bits &= Integer.MIN_VALUE) != 0) {
                offset = 4;
            }
            GameApp.writeIntBE(this.messageTags[0] & Integer.MAX_VALUE | GameApp.readIntBE(saveData, 248 + offset), saveData, 248 + offset);
        }
        // Every later row moves up one, and each row it leaves is reset to id 0 and the
        // terminator.
        --this.queueCount;
        for (int row = 0; row < this.queueCount; ++row) {
            this.messageTags[row] = this.messageTags[row + 1];
            for (int col = 0; col < 10; ++col) {
                this.messageQueue[row][col] = this.messageQueue[row + 1][col];
            }
            this.messageQueue[row + 1][0] = 0;
            this.messageQueue[row + 1][1] = -9999;
            this.messageTags[row + 1] = 0;
        }
        return result;
    }

    /**
     * Starts a fresh pending message and discards any uncommitted one. Nothing is queued until
     * commitMessage.
     */
    public final void startMessage(int messageId) {
        this.pendingMessage[0] = messageId;
        this.pendingMessage[1] = -9999;
        this.pendingCount = 1;
    }

    /**
     * Rows with a negative id are skipped by dequeuePositive and returned only by dequeueNegative.
     */
    public final void startNegatedMessage(int messageId) {
        this.pendingMessage[0] = -messageId;
        this.pendingMessage[1] = -9999;
        this.pendingCount = 1;
    }

    /**
     * Stores the resource id negated, the form popMessage treats as a resource. At most nine
     * arguments fit after the message id, and no terminator is written once all ten cells are
     * used.
     */
    public final void appendArgument(int textId) {
        if (this.pendingCount < 10) {
            this.pendingMessage[this.pendingCount] = -textId;
            ++this.pendingCount;
            if (this.pendingCount < 10) {
                this.pendingMessage[this.pendingCount] = -9999;
            }
        }
    }

    /**
     * Stored as is; popMessage prints values 0 and up as numbers, so a negative value would be
     * read as a resource id, and -9999 would end the list.
     */
    public final void appendValue(int value) {
        if (this.pendingCount < 10) {
            this.pendingMessage[this.pendingCount] = value;
            ++this.pendingCount;
            if (this.pendingCount < 10) {
                this.pendingMessage[this.pendingCount] = -9999;
            }
        }
    }

    /**
     * No-op when nothing is pending or the id is 0. A full queue of 32 drops the message, but the
     * pending state is still reset.
     */
    public final void commitMessage() {
        if (this.pendingCount > 0 && this.pendingMessage[0] != 0) {
            if (this.queueCount < 32) {
                int index = this.queueCount;
                int i = 0;
                while (i < 10) {
                    // All ten cells are copied; readers stop at the -9999 terminator.
                    this.messageQueue[index][i] = this.pendingMessage[i];
                    ++i;
                }
                this.messageTags[this.queueCount] = this.pendingTag;
                ++this.queueCount;
            }
            this.pendingMessage[0] = 0;
            this.pendingMessage[1] = -9999;
            this.pendingTag = 0;
            this.pendingCount = 0;
        }
    }

    /**
     * Returns the front message only if its id is positive; a negative front row stays and makes
     * this return null.
     */
    public final byte[] dequeuePositive() {
        if (this.queueCount > 0 && this.messageQueue[0][0] > 0) {
            return this.popMessage();
        }
        return null;
    }

    /**
     * Counterpart of dequeuePositive for rows made by startNegatedMessage.
     */
    public final byte[] dequeueNegative() {
        if (this.queueCount > 0 && this.messageQueue[0][0] < 0) {
            // The sign is flipped back in place, so popMessage looks up the real resource and
            // currentMessage keeps a positive id.
            this.messageQueue[0][0] = -this.messageQueue[0][0];
            return this.popMessage();
        }
        return null;
    }

    /**
     * Resets every row, tag and pending field. Seen bits are not touched, so events dropped here
     * can be triggered again.
     */
    public final void clearQueue() {
        int row = 0;
        while (row < 32) {
            this.messageQueue[row][0] = 0;
            this.messageQueue[row][1] = -9999;
            this.messageTags[row++] = 0;
        }
        this.queueCount = 0;
        this.pendingMessage[0] = 0;
        this.pendingMessage[1] = -9999;
        this.pendingTag = 0;
        this.pendingCount = 0;
    }

    /**
     * Renders currentMessage with the same rules as popMessage, without touching the queue; null
     * until a row with a non-zero id has been popped. The owner name is read again, so a changed
     * name shows up.
     */
    public final byte[] buildCurrentMessage() {
        byte[] template;
        byte[] result;
        template = null;
        result = null;
        if (this.currentMessage[0] != 0) {
            template = GameApp.getStringBytes(this.currentMessage[0]);
            int i = 0;
            while (true) {
                if (i >= 9) break;
                int value;
                if ((value = this.currentMessage[i + 1]) == -9999) break;
                if (value == -2001) {
                    this.argBuffers[i] = GameApp.copyCString(this.getOwnerName());
                } else if (value < 0) {
                    this.argBuffers[i] = GameApp.getStringBytes(-value);
                } else {
                    this.argBuffers[i] = GameApp.intToBytes(value);
                }
                ++i;
            }
            if (i > 0) {
                result = GameApp.formatString(template, this.argBuffers, i);
                while (--i >= 0) {
                    if (this.argBuffers[i] == null) continue;
                    this.argBuffers[i] = null;
                }
            } else {
                result = template;
            }
        }
        return result;
    }

    /**
     * Queues a message with no arguments; a pendingTag set earlier is kept.
     */
    public final void queueMessage(int messageId) {
        this.startMessage(messageId);
        this.commitMessage();
    }

    /**
     * Accepts indexes 0 to 26 only. Message 121 gets the owner name and the text of the
     * sizeAdjustments entry.
     */
    public final void queueItemMessage(int index) {
        if (index >= 0 && index < 27) {
            this.startMessage(121);
            this.appendArgument(2001);
            this.appendArgument(CodeTables.sizeAdjustments[index][1]);
            this.commitMessage();
        }
    }

    /**
     * Fills the template with the text of resource nameId and value printed as a number;
     * buildMessageFor uses template 216.
     */
    private final byte[] buildMessage(int templateId, int nameId, int value) {
        // Returned directly, not queued.
        byte[] result = GameApp.getStringBytes(templateId);
        byte[][] args = new byte[2][];
        args[0] = GameApp.getStringBytes(nameId);
        args[1] = GameApp.intToBytes(value);
        result = GameApp.formatString(result, args, 2);
        return result;
    }

    public final byte[] buildMessageFor(int nameId, int value) {
        return this.buildMessage(216, nameId, value);
    }

    /**
     * Looks for the lowest item bit of slot not yet owned whose codeTiers entry is positive and
     * returns it as an equip code, slot << 16 | 1 << i. Example: owned 3 with positive entries in
     * rows 0 to 3 gives bit 2. The scan also stops once the remaining owned bits are zero. On
     * failure it tries fallback with fallback + 1 next, so useEquipment's call with 2 tries slot,
     * then 2, then 3, then gives 0.
     */
    private final int findItemBit(int slot, int fallback) {
        int owned = this.getSlotValue(slot);
        int i = 0;
        while (owned != 0 && i < 9 && ((owned & 1) != 0 || CodeTables.codeTiers[i][slot] <= 0)) {
            ++i;
            owned >>= 1;
        }
        if (CodeTables.codeTiers[i][slot] > 0) {
            return slot << 16 | 1 << i;
        }
        if (fallback >= 0 && fallback < 4) {
            return this.findItemBit(fallback, fallback + 1);
        }
        return 0;
    }

    /**
     * Accepts a code only when record 3 is empty, the slot is 0 to 3, exactly one of the low bits
     * 0 to 8 is set, its codeTiers entry is positive and the bit is not owned yet. It then sets
     * the owned bit and inserts the code into the sorted records. The code shown never clears an
     * owned bit, so each code is accepted once.
     */
    private final boolean tryEquip(int code) {
        int i = 0;
        int j = 0;
        int existing = 0;
        if (this.getRecordValue(3) != 0) {
            return false;
        }
        // The arithmetic shift keeps a negative code's slot negative, so it is rejected below.
        int slot = (code & -65536) >> 16;
        if (slot < 0 || slot >= 4) {
            return false;
        }
        int bitCount = 0;
        int bit = -1;
        int rest = code & 65535;
        // Counts set bits; bit ends as the index of the highest one.
        while (rest != 0) {
            if ((rest & 1) != 0) {
                ++bitCount;
            }
            ++bit;
            rest >>= 1;
        }
        if (bitCount != 1) {
            return false;
        }
        if (bit < 0 || bit >= 9) {
            return false;
        }
        if (CodeTables.codeTiers[bit][slot] <= 0) {
            return false;
        }
        int mask = code & 65535;
        int owned = this.getSlotValue(slot);
        if ((owned & mask) != 0) {
            return false;
        }
        this.setSlotValue(slot, owned | mask);
        // Finds the first empty record or the first larger code, shifts records from there down by
        // one, and stores the code. Example: records 5, 9, 0, 0 and code 7 give 5, 7, 9, 0.
        i = 0;
        while (i < 3) {
            existing = this.getRecordValue(i);
            if (existing == 0) break;
            if (code < existing) {
                j = 3;
                while (j > i) {
                    this.setRecordValue(j, this.getRecordValue(j - 1));
                    --j;
                }
                break;
            }
            ++i;
        }
        // With the first three records full and all smaller, i is 3 and the code fills the last
        // record.
        this.setRecordValue(i, code);
        return true;
    }

    /**
     * Scans all four records; code 0 matches any empty record.
     */
    public final boolean containsEquipped(int code) {
        int i = 0;
        while (i < 4) {
            if (this.getRecordValue(i) == code) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns false, changing nothing, when code is not among the records. Otherwise it removes
     * it, queues its altCodeTiers message, equips and announces the next item found by
     * findItemBit, raises the level, pays the reward of a new level band and may queue 203. The
     * owned bit of the used code stays set.
     */
    public final boolean useEquipment(int code) {
        int i;
        i = 0;
        while (i < 4 && this.getRecordValue(i) != code) {
            ++i;
        }
        if (i >= 4) {
            return false;
        }
        int j;
        // Later records move up and the last is cleared, keeping the order.
        for (j = i + 1; j < 4; ++j) {
            this.setRecordValue(j - 1, this.getRecordValue(j));
        }
        this.setRecordValue(3, 0);
        int slot = (code & -65536) >> 16;
        // usedBit is the index of the highest set bit. tryEquip stores only one-bit codes, so this
        // is the item's bit.
        int usedBit = -1;
        int rest = code & 65535;
        while (rest != 0) {
            ++usedBit;
            rest >>= 1;
        }
        // A positive entry is a message id; 185 alone gets the owner name as its argument.
        if (CodeTables.altCodeTiers[usedBit][slot] > 0) {
            if (CodeTables.altCodeTiers[usedBit][slot] == 185) {
                this.startMessage(185);
                this.appendArgument(2001);
                this.commitMessage();
            } else {
                this.queueMessage(CodeTables.altCodeTiers[usedBit][slot]);
            }
        }
        // When the used code was in slot 2 and slot 3 has nothing owned yet, the search starts at
        // slot 3.
        if (slot == 2 && this.getSlotValue(3) == 0) {
            slot = 3;
        }
        int nextCode;
        // Both messages are queued only when tryEquip accepts the code: 222 first, then 275 or 276
        // with the item's codeTiers text for slots 0 and 1, or the codeTiers entry itself as the
        // message for slots 2 and 3.
        if ((nextCode = this.findItemBit(slot, 2)) != 0 && this.tryEquip(nextCode)) {
            this.queueMessage(222);
            int nextSlot = (nextCode & -65536) >> 16;
            int bit = -1;
            j = nextCode & 65535;
            while (j != 0) {
                ++bit;
                j >>= 1;
            }
            if (bit >= 0) {
                switch (nextSlot) {
                    case 0: {
                        this.startMessage(275);
                        this.appendArgument(CodeTables.codeTiers[bit][nextSlot]);
                        this.commitMessage();
                        break;
                    }
                    case 1: {
                        this.startMessage(276);
                        this.appendArgument(CodeTables.codeTiers[bit][nextSlot]);
                        this.commitMessage();
                        break;
                    }
                    case 2: 
                    case 3: {
                        this.startMessage(CodeTables.codeTiers[bit][nextSlot]);
                        this.commitMessage();
                    }
                }
            }
        }
        // The index before and after the increment tells whether the level crossed a levelSpecs
        // threshold.
        int oldLevelIndex = this.getLevelIndex();
        int level = this.getLevel();
        level += 1;
        this.setLevel(level);
        int newIndex;
        if ((newIndex = this.getLevelIndex()) != oldLevelIndex) {
            // The reward is shown through negated message 234 and paid as coins, then converted at
            // once, so coins end at 0.
            int reward = CodeTables.levelSpecs[newIndex][2];
            this.startNegatedMessage(234);
            this.appendValue(reward);
            this.commitMessage();
            this.addCoins(reward);
            this.convertCoins();
        }
        // entryCount is the total number of codeTiers entries, so 203 is queued once the level
        // reaches that count.
        int entryCount = 0;
        for (i = 0; i < 4; ++i) {
            int row = 0;
            while (CodeTables.codeTiers[row][i] >= 0) {
                ++row;
                ++entryCount;
            }
        }
        // True on every later call as well, so 203 is queued each time.
        if (level >= entryCount) {
            this.startMessage(203);
            this.appendValue(level);
            this.commitMessage();
        }
        return true;
    }

    /**
     * Returns the codeTiers entry of the highest owned bit in slot 0, leaving out the code in
     * record 0 when it belongs to slot 0, or -1 when no bit remains. Example: owned 5 and record 0
     * equal to 4 leave bit 0, so the result is codeTiers[0][0]. An empty record 0 removes nothing.
     */
    public final int getActiveItem() {
        int bit;
        int owned = this.getSlotValue(0);
        int record = this.getRecordValue(0);
        int slot = (record & -65536) >> 16;
        if (slot == 0) {
            owned &= ~(record & 65535);
        }
        bit = -1;
        while (owned != 0) {
            ++bit;
            owned >>= 1;
        }
        if (bit >= 0 && bit < 9) {
            return CodeTables.codeTiers[bit][0];
        }
        return -1;
    }

    /**
     * Counts leading levelSpecs rows whose column 3 threshold the level has reached, stopping at
     * the -1 row. Example: thresholds 5, 10 then -1 with level 7 give index 1; past every
     * threshold the index lands on the -1 row.
     */
    public final int getLevelIndex() {
        int index;
        int level = this.getLevel();
        index = 0;
        while (CodeTables.levelSpecs[index][3] != -1) {
            if (level >= CodeTables.levelSpecs[index][3]) {
                ++index;
                continue;
            }
            break;
        }
        return index;
    }

    /**
     * Adds to happiness, capped at 409600 (100 << 12); reduceHappiness floors it at zero.
     */
    public final void addHappiness(int amount) {
        int happiness;
        if ((happiness = this.getHappiness() + amount) > 409600) {
            happiness = 409600;
        }
        this.setHappiness(happiness);
    }

    public final void reduceHappiness(int amount) {
        int happiness;
        if ((happiness = this.getHappiness() - amount) < 0) {
            happiness = 0;
        }
        this.setHappiness(happiness);
    }

    /**
     * Returns one less than the first tierSteps index whose step exceeds value: -1 below step 0,
     * up to 3 at or above every step.
     */
    public final int getHappinessTier(int value) {
        int i = 0;
        while (i < 4) {
            if (value < CodeTables.tierSteps[i]) {
                return i - 1;
            }
            ++i;
        }
        return 3;
    }

    /**
     * Turns the angle into a whole percentage, so 90 gives 25, and returns the first tierSteps
     * value above it, or the last step; the result is a step value, not an index.
     */
    public final int getPieColor(int angle) {
        int pct = angle * 100 / 360;
        int i = 0;
        while (i < 4) {
            if (pct < CodeTables.tierSteps[i]) {
                return CodeTables.tierSteps[i];
            }
            ++i;
        }
        return CodeTables.tierSteps[3];
    }

    /**
     * Scans gaugeColors column 0 up to the -1 row and returns column 1 of the first row whose
     * threshold is not reached.
     */
    public final int getGaugeColor(int value) {
        int i = 0;
        while (CodeTables.gaugeColors[i][0] != -1) {
            if (value >= CodeTables.gaugeColors[i][0]) {
                ++i;
                continue;
            }
            break;
        }
        // Past every threshold this reads column 1 of the -1 row.
        return CodeTables.gaugeColors[i][1];
    }

    /**
     * soundGroups has 16 groups of up to six variants, each ending early at a negative value.
     */
    private final void registerSounds() {
        SoundManager soundManager = this.soundManager;
        int i = 0;
        while (i < 16) {
            int j = 0;
            while (j < 6 && CodeTables.soundGroups[i][j] >= 0) {
                // Registers every variant id; onStart registers 95 itself before this.
                soundManager.addPlayer(CodeTables.soundGroups[i][j]);
                ++j;
            }
            ++i;
        }
    }

    /**
     * False without a sound manager or with option bit 1 off, even if something is playing.
     */
    public final boolean isSoundPlaying(int group) {
        int k = 0;
        if (this.soundManager != null && this.hasFlag(1)) {
            while (k < 6 && CodeTables.soundGroups[group][k] >= 0) {
                if (this.soundManager.isPlaying(CodeTables.soundGroups[group][k])) {
                    return true;
                }
                ++k;
            }
            return false;
        }
        return false;
    }

    /**
     * Plays one variant of a soundGroups row, chosen at random. Groups 90 to 92 stand for rows 9
     * to 11 when stat 0 is 0 and rows 6 to 8 otherwise; any other group is used as the row
     * directly.
     */
    public final void playRandomSound(int group) {
        if (this.soundManager != null && this.hasFlag(1)) {
            switch (group) {
                case 90: {
                    group = this.getStat(0) == 0 ? 9 : 6;
                    break;
                }
                case 91: {
                    group = this.getStat(0) == 0 ? 10 : 7;
                    break;
                }
                case 92: {
                    group = this.getStat(0) == 0 ? 11 : 8;
                }
            }
            int count = 0;
            while (count < 6 && CodeTables.soundGroups[group][count] >= 0) {
                ++count;
            }
            if (count > 0) {
                int pick = 0;
                if (count > 1) {
                    // Masking the sign bit keeps the remainder in 0 to count - 1.
                    pick = (GameApp.nextRandom() & Integer.MAX_VALUE) % count;
                }
                this.soundManager.play(CodeTables.soundGroups[group][pick]);
            }
        }
    }

    /**
     * Sound 95, the id onStart registers on its own.
     */
    public final void playHappySound() {
        if (this.soundManager != null && this.hasFlag(1)) {
            this.soundManager.playOnce(95);
        }
    }

    /**
     * Gated by option bit 2, not by the sound bit.
     */
    public final void vibrate() {
        if (this.soundManager != null && this.hasFlag(2)) {
            this.soundManager.vibrate(500);
        }
    }

    /**
     * Stops every player regardless of the sound bit.
     */
    public final void pauseMusic() {
        if (this.soundManager != null) {
            this.soundManager.stopAll();
        }
    }

    public final void stopCurrentSound() {
        if (this.soundManager != null) {
            this.soundManager.stopCurrent();
        }
    }

    public final void setVolume(int volume) {
        if (this.soundManager != null) {
            this.soundManager.setVolume(volume);
        }
    }

    // First call reads the "more games" settings from the JAD; later calls open them.
    public final void loadMoreGamesConfig() {
        String wapUri;
        String impl;
        int mode;
        // Mode stays 0 unless MoreGames_Impl is "static" (1), "wap" with a non-empty URI (2), or
        // "wapstatic" (1, or 2 with a URI).
        if (moreGamesMode == -1) {
            mode = 0;
            wapUri = this.getAppProperty("MoreGames_WAP_URI");
            impl = this.getAppProperty("MoreGames_Impl");
            if (impl != null) {
                impl = impl.trim();
                impl = impl.toLowerCase();
            }
            if (wapUri != null) {
                wapUri = wapUri.trim();
            }
            if (impl != null && impl.length() > 0) {
                if (impl.equals("static")) {
                    mode = 1;
                } else if (impl.equals("wap") || impl.equals("wapstatic")) {
                    if (impl.equals("wapstatic")) {
                        mode = 1;
                    }
                    if (wapUri != null && wapUri.length() > 0 && wapUri.compareTo("") != 0) {
                        mode = 2;
                    }
                }
            }
            // Kept in statics, so a later instance skips the reading and acts at once.
            moreGamesMode = mode;
            moreGamesUrl = wapUri;
        } else {
            String url;
            mode = moreGamesMode;
            url = moreGamesUrl;
            // Mode 0 does nothing.
            switch (mode) {
                case 0: {
                    break;
                }
                case 1: {
                    this.pushScene(new AlbumScreen(363, 360));
                    break;
                }
                case 2: {
                    this.openUrl(url);
                }
            }
        }
    }

    /**
     * The first loadMoreGamesConfig call only reads the settings; command 373 later acts on them.
     */
    public PetsApp() {
        this.inputMode = -1;
        this.splashTimer = 1;
        this.splashIndex = -1;
        this.loadMoreGamesConfig();
    }

    /**
     * Writes the save before stopping sounds and dropping images; the static title image is
     * dropped too.
     */
    public final void releaseResources() {
        if (this.petNameSource != null) {
            this.petNameSource = null;
        }
        if (this.ownerNameSource != null) {
            this.ownerNameSource = null;
        }
        this.writeSave();
        this.pauseMusic();
        this.stopCurrentSound();
        if (this.splashImage != null) {
            this.splashImage = null;
        }
        if (titleImage != null) {
            titleImage = null;
        }
        if (this.loadingSprite != null) {
            this.loadingSprite.release();
            this.loadingSprite = null;
        }
    }

    public final void destroyApp(boolean unconditional) {
        this.releaseResources();
    }

    /**
     * Sets up text, the loading sprite and sounds, then input mode 1 (digits only), then loads the
     * save. Language resource 80, the one setLanguage loads for language 1, and footer text 111
     * are loaded last.
     */
    public final void onStart() {
        SoundManager soundManager;
        soundManager = this.soundManager;
        this.resourceSizes = LookupTable.codes;
        this.textRenderer = new TextRenderer();
        this.textRenderer.init(0);
        this.loadingSprite = new AnimSprite();
        if (this.loadingSprite != null) {
            this.loadingSprite.load(32);
            this.loadingSprite.setSequence(0, 0, false);
            // Half the screen in 12-bit fixed point, the scale drawScene undoes when it shifts
            // width and height right by 12.
            this.loadingSprite.setPosition(this.screenWidth << 12 >> 1, this.screenHeight << 12 >> 1);
        }
        if (soundManager != null) {
            soundManager.addPlayer(95);
            this.registerSounds();
        }
        this.setVolume(100);
        this.setInputMode(1);
        this.loadSave();
        // Reset after loadSave, so the first setLanguage call is never skipped as unchanged.
        this.language = 0;
        this.loadLanguage(80);
        this.footerBytes = GameApp.getStringBytes(111);
    }

    /**
     * Sounds stop before the base class suspends the scenes.
     */
    public final void suspendScenes() {
        this.pauseMusic();
        this.stopCurrentSound();
        super.suspendScenes();
    }

    public final void resumeApp() {
        super.resumeApp();
    }

    /**
     * A region within 4 pixels of the full screen is filled with one colour. Smaller ones get
     * three layered fills, each inset a little more, with corners trimmed by one or two pixels.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        if (height >= this.screenHeight - 4 && width >= this.screenWidth - 4) {
            graphics.setColor(3689872);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        graphics.setColor(1645101);
        graphics.drawRect(x + 2, y - 1, width - 4, height + 2);
        graphics.fillRect(x + 3, y - 2, width - 5, height + 5);
        graphics.fillRect(x + 1, y, width - 1, height + 1);
        graphics.setColor(4672127);
        graphics.drawRect(x + 2, y - 1, width - 5, height + 1);
        graphics.fillRect(x + 3, y - 2, width - 6, height + 4);
        graphics.fillRect(x + 1, y, width - 2, height);
        graphics.setColor(5463451);
        graphics.fillRect(x + 4, y, width - 8, height);
        graphics.fillRect(x + 3, y + 1, width - 6, height - 2);
    }

    /**
     * Draws the loading screen: a five-cell bar filled up to percent, the loading scene's text and
     * the footer under it, then restores the caller's clip.
     */
    public final void drawScene(Graphics graphics, int percent, int extra) {
        int baseY;
        int footerY;
        int x, y;
        int barH = 0;
        baseY = this.screenHeight >> 1;
        x = graphics.getClipX();
        y = graphics.getClipY();
        int w = graphics.getClipWidth();
        int h = graphics.getClipHeight();
        footerY = 0;
        graphics.setColor(5463451);
        // A fixed 320 by 320 area is cleared whatever the screen size.
        graphics.setClip(0, 0, 320, 320);
        graphics.fillRect(0, 0, 320, 320);
        AnimSprite loadingSprite = this.loadingSprite;
        if (loadingSprite != null) {
            int cellW = this.screenWidth / 5;
            int barW = loadingSprite.width >> 12;
            barH = loadingSprite.height >> 12;
            // Centres the bar vertically on the screen middle.
            baseY -= barH >> 1;
            // Capped at 99, the divisor of the fill formula, so the limit never passes the full
            // width.
            if (percent > 99) {
                percent = 99;
            }
            // Example: screen 240, cellW 48 and barW 20 give fillLimit percent * 212 / 99; at 50
            // that is 107, so the cells at x 14 and 62 fill and the one at 110 does not.
            int fillLimit = percent * (this.screenWidth - (cellW - barW)) / 99;
            // Full-screen size, so drawFrame takes its single-fill branch.
            this.drawFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
            int fillOffset = (cellW >> 1) - (barW >> 1);
            for (int k = 0; k < 5; ++k) {
                int cellX = k * cellW + (cellW >> 1) - (barW >> 1);
                loadingSprite.setSequence(0, 0, false);
                loadingSprite.draw(graphics, cellX, baseY, barW, barH, 0, 0);
            }
            for (int k = 0; k < 5; ++k) {
                int cellX;
                // Cells starting past fillLimit stay empty; one straddling it gets a changed
                // width.
                if ((cellX = k * cellW + (cellW >> 1) - (barW >> 1)) > fillLimit) continue;
                int fillW = barW;
                if (cellX + barW > fillLimit) {
                    fillW = barW - (cellX + barW - fillLimit) + fillOffset;
                }
                loadingSprite.setSequence(1, 0, false);
                loadingSprite.draw(graphics, cellX, baseY, fillW, barH, 0, 0);
            }
        }
        // Text lines are placed from the bar's bottom edge, or from the screen middle without the
        // sprite.
        footerY = baseY + barH;
        LevelScene scene = (LevelScene)this.loadingScene;
        int lineHeight = this.textRenderer.lineHeight;
        if (scene != null && scene.loadingText != null) {
            byte[] text = scene.loadingText;
            int textLen = GameApp.byteStringLength(text);
            // Loading text goes two and a half lines below the bar, the footer one line below.
            this.textRenderer.drawTextRun(graphics, 0, footerY + (lineHeight << 1) + (lineHeight >> 1), this.screenWidth, lineHeight, 4, text, 0, 0, textLen, false);
        }
        if (this.footerBytes != null) {
            this.textRenderer.drawTextRun(graphics, 0, footerY + lineHeight, this.screenWidth, lineHeight, 4, this.footerBytes, 0, 0, GameApp.byteStringLength(this.footerBytes), false);
        }
        // Restores the clip saved at entry.
        graphics.setClip(x, y, w, h);
    }

    /**
     * Runs only once the splash pages are over. menuState walks nextMenuStates. State 2 opens
     * menu 79 when no language is saved; otherwise it advances and falls into state 3, dialog 209
     * with answers 38 and 39. State 4 sets pendingAction 0, which onReset turns into the
     * tutorial scene.
     */
    public final int initGame() {
        // Does nothing until the splash is over; always returns 1.
        if (this.splashTimer == 0) {
            MenuScreen next = null;
            if (this.menuState == 0) {
                this.menuState = CodeTables.nextMenuStates[0];
            }
            switch (this.menuState) {
                case 2: {
                    // Byte 8 still 0 means no language saved yet.
                    if (saveData[8] == 0) {
                        next = new MenuScreen(79);
                        break;
                    }
                    this.menuState = CodeTables.nextMenuStates[this.menuState];
                }
                case 3: {
                    LevelScreen dialog;
                    int id = 209;
                    (dialog = new LevelScreen(id, id, null)).addSlot(38, 38);
                    dialog.addSlot(39, 39);
                    dialog.leftKeyTextId = 25;
                    dialog.rightKeyTextId = 5;
                    next = dialog;
                    break;
                }
                case 4: {
                    this.pendingAction = 0;
                    // Scenes are cleared so the scene onReset builds for pendingAction 0 stands
                    // alone.
                    this.clearScenes();
                }
            }
            // Each call moves one step after the switch; a state whose successor is -1 stays put,
            // so later calls repeat it.
            if (CodeTables.nextMenuStates[this.menuState] != -1) {
                this.menuState = CodeTables.nextMenuStates[this.menuState];
            }
            if (next != null) {
                this.pushScene(next);
            }
        }
        return 1;
    }

    /**
     * Builds the scene for pendingAction 0 to 5 and pushes it; any other value pushes nothing.
     */
    public final void onReset() {
        LevelScene scene;
        switch (this.pendingAction) {
            case 0: {
                this.inTutorial = true;
                scene = new TitleMenuScreen();
                break;
            }
            case 1: {
                scene = new PetRoomScreen();
                break;
            }
            case 2: {
                scene = new SelectScreen();
                break;
            }
            case 3: {
                this.inTutorial = false;
                scene = new PetScreen();
                break;
            }
            case 4: {
                scene = new ShopScreen(78);
                break;
            }
            case 5: {
                scene = new PetPreviewScreen();
                break;
            }
            default:
                return;
        }
        this.pushScene(scene);
    }

    /**
     * Handles a command with its argument and always returns 0. Only commands 35 and 122 can push
     * a new menu, after the switch.
     */
    public final int onCommand(int arg, int command) {
        MenuScreen next = null;
        switch (command) {
            case 28: {
                // Item arg is applied and paid for in xp, and the current scene closes.
                this.useItem(arg);
                this.removeScene(this.getCurrentScene());
                break;
            }
            case 35: 
            case 122: {
                switch (arg) {
                    case 1: {
                        this.clearScenes();
                        this.initGame();
                        break;
                    }
                    case 2: {
                        next = new ChoiceScreen(76);
                        break;
                    }
                    case 8: {
                        next = new MenuScreen(73);
                        break;
                    }
                    case 124: {
                        next = new MenuScreen(72);
                        break;
                    }
                    case 175: 
                    case 176: {
                        // The age byte gets the sideBlocks row holding arg, then command 61 sets
                        // pendingAction 3, which onReset turns into PetScreen.
                        this.setAge(this.findItemSlot(arg));
                        this.onCommand(0, 61);
                    }
                }
                break;
            }
            case 209: {
                switch (arg) {
                    // Answers to dialog 209 turn sound, option bit 1, on or off; any other arg
                    // returns without moving on.
                    case 38: {
                        this.setFlag(1);
                        break;
                    }
                    case 39: {
                        this.clearFlag(1);
                        break;
                    }
                    default: {
                        return 0;
                    }
                }
                // A sleeping pet goes straight to command 61 with age 0; otherwise the startup
                // menu advances.
                if (this.isSleeping()) {
                    this.setAge(0);
                    this.onCommand(0, 61);
                    break;
                }
                this.initGame();
                break;
            }
            case 37: {
                if (arg != 38) break;
                this.quit = true;
                break;
            }
            case 362: {
                if (arg != 38) break;
                // Drops the name and zeroes the four stats, then pendingAction 1 builds
                // PetRoomScreen.
                if (this.petNameSource != null) {
                    this.petNameSource = null;
                }
                int i = 0;
                for (i = 0; i < 4; ++i) {
                    this.statValues[i] = 0;
                }
                this.clearScenes();
                this.pendingAction = 1;
                break;
            }
            case 61: {
                // Sounds stop before the scenes are cleared, and pendingAction 3 builds PetScreen.
                this.pauseMusic();
                this.stopCurrentSound();
                this.clearScenes();
                this.pendingAction = 3;
                break;
            }
            case 95: 
            case 98: {
                this.setAge(0);
                this.onCommand(0, 61);
                break;
            }
            case 373: {
                if (arg != 38) break;
                // Acts on the reading taken by the constructor.
                this.loadMoreGamesConfig();
            }
        }
        if (next != null) {
            this.pushScene(next);
        }
        return 0;
    }

    /**
     * During the splash it advances pages by elapsed time, unless paused, and returns 0;
     * afterwards the base class updates the frame.
     */
    public final int updateFrame(int elapsed) {
        if (this.splashTimer > 0) {
            if (this.paused) {
                return 0;
            }
            // These key states end the current page at once.
            switch (this.keyState) {
                case 65568: 
                case 131072: 
                case 262144: {
                    this.splashTimer = 0;
                }
            }
            this.splashTimer -= elapsed;
            if (this.splashTimer <= 0) {
                if (this.splashImage != null) {
                    this.splashImage = null;
                }
                // Since splashTimer starts at 1, the first unpaused update with elapsed of at
                // least 1 moves to page 0.
                ++this.splashIndex;
                // In splashPages, column 0 is an image id, where 0 means none and a negative
                // value ends the list; column 1 is the background colour. Each page lasts 3000 ms.
                if (CodeTables.splashPages[this.splashIndex][0] >= 0) {
                    this.splashTimer = 3000;
                    if (this.splashImage == null && CodeTables.splashPages[this.splashIndex][0] > 0) {
                        this.splashImage = GameApp.loadImage(CodeTables.splashPages[this.splashIndex][0], 0);
                    }
                    // Loaded once at page 3 and left null if the load throws.
                    if (3 == this.splashIndex) {
                        if (titleImage == null) {
                            try {
                                titleImage = Image.createImage("/title_cn.png");
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // The list is over: splashTimer 0 ends the splash and initGame starts the
                    // menus.
                    this.splashTimer = 0;
                    this.initGame();
                }
            }
            return 0;
        }
        return super.updateFrame(elapsed);
    }

    /**
     * While the splash runs it draws the page's colour, its image centred and the title image over
     * it; afterwards the base class paints.
     */
    public final void paintScenes(Graphics graphics) {
        int y;
        int x;
        // The finished flag pays 500 coins once, converted at once into xp and energy, then clears
        // itself.
        if (this.finished) {
            this.addCoins(500);
            this.convertCoins();
            this.finished = false;
        }
        if (this.splashTimer > 0) {
            if (this.splashIndex >= 0) {
                graphics.setColor(CodeTables.splashPages[this.splashIndex][1]);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            if (this.splashImage != null) {
                x = (this.screenWidth - this.splashImage.getWidth()) >> 1;
                y = (this.screenHeight - this.splashImage.getHeight()) >> 1;
                graphics.drawImage(this.splashImage, x, y, 0);
            }
            if (titleImage != null) {
                // Without parentheses this is still (width - imageWidth) >> 1, since minus binds
                // tighter than shift.
                x = this.screenWidth - titleImage.getWidth() >> 1;
                y = this.screenHeight - titleImage.getHeight() >> 1;
                graphics.drawImage(titleImage, x, y, 0);
            }
            return;
        }
        super.paintScenes(graphics);
    }
}
