/**
 * Holds constant integer tables that implementing classes read by index; it has no behavior beyond
 * building them. Every field is implicitly public static final, so each array is created once, in
 * declaration order, when the interface is initialized, and the private static builders run only
 * then. The references are final but the arrays themselves stay writable and are shared by every
 * implementer, so writing into one changes it for all readers. -1 marks either a terminator or an
 * empty slot, so where a terminator row exists, readers must stop at it rather than at the array
 * length.
 */
public interface CodeTables extends LookupTable {

    // 5 rows of 2, ending with the {-1, -1} terminator
    int[][] splashPages = buildSplashPages();

    /**
     * The rows are pairs read until the {-1, -1} row. The first two rows carry 0xFFFFFF, which is
     * 16777215 with all 24 low bits set, and the next two carry 0.
     */
    private static int[][] buildSplashPages() {
        int[][] result = new int[5][];
        result[0] = new int[]{96, 0xFFFFFF};
        result[1] = new int[]{97, 0xFFFFFF};
        result[2] = new int[]{1, 0};
        result[3] = new int[]{4, 0};
        result[4] = new int[]{-1, -1};
        return result;
    }

    // 2 rows of 4
    int[][] sideBlocks = new int[][]{{3, 176, 65, 66}, {5, 175, 67, 68}};
    // 16 rows, each ending with -1
    int[][] soundGroups = new int[][]{{93, -1}, {-1}, {92, -1}, {-1}, {-1}, {-1}, {85, -1}, {88, -1}, {90, -1}, {86, -1}, {87, -1}, {91, -1}, {-1}, {-1}, {89, -1}, {94, -1}};

    // 4 rows of 2, ending with the {-1, -1} terminator
    int[][] itemGroups = new int[][]{{10, 163}, {11, 164}, {13, 206}, {-1, -1}};

    // 23 rows of 8
    int[][] entryRules = buildEntryRules();

    /**
     * In every row exactly one of column 4 and column 5 is in use. Rows with 0 in column 4 give
     * column 5 a distinct index from 0 to 7. All other rows hold a single-bit value (1, 2, 8, ...
     * 262144) in column 4 and -1 in column 5. None of these bits repeats, so they can be ORed into
     * one int and still be tested separately.
     */
    private static int[][] buildEntryRules() {
        int[][] result = new int[23][];
        // Each non-zero value in column 7 has bit 16 (0x10000) set plus a low part: 0x10001 is
        // 65536 + 1, and 0x10010 is 65536 + 16.
        result[0] = new int[]{289, 163, 5, 1, 0, 0, 1, 0x10001};
        result[1] = new int[]{290, 163, 10, 1, 0, 1, 1, 0x10001};
        result[2] = new int[]{291, 163, 10, 1, 0, 2, 1, 0x10001};
        result[3] = new int[]{292, 163, 15, 1, 0, 3, 1, 0x10001};
        result[4] = new int[]{293, 163, 10, 1, 0, 4, 1, 0x10002};
        result[5] = new int[]{294, 163, 25, 1, 0, 5, 1, 0x10002};
        result[6] = new int[]{44, 206, 0, 0, 1, -1, 1, 0};
        result[7] = new int[]{45, 206, 50, 0, 2, -1, 1, 0x10010};
        result[8] = new int[]{47, 206, 0, 0, 8, -1, 1, 0};
        result[9] = new int[]{48, 206, 50, 0, 16, -1, 1, 0x10008};
        result[10] = new int[]{120, 164, 50, 1, 64, -1, 1, 0};
        // Every row with 165 in column 1 (rows 11, 12, 13 and 18) has -1 in column 6.
        result[11] = new int[]{52, 165, 0, 0, 256, -1, -1, 0};
        result[12] = new int[]{53, 165, 0, 0, 512, -1, -1, 0};
        result[13] = new int[]{54, 165, 0, 0, 1024, -1, -1, 0};
        result[14] = new int[]{55, 164, 0, 0, 2048, -1, 2, 0};
        result[15] = new int[]{56, 164, 0, 1, 4096, -1, -1, 0};
        result[16] = new int[]{57, 164, 25, 1, 8192, -1, 2, 0x10004};
        result[17] = new int[]{58, 164, 15, 1, 0, 6, 1, 0};
        result[18] = new int[]{59, 165, 0, 0, 16384, -1, -1, 0};
        result[19] = new int[]{178, 206, 0, 1, 65536, -1, -1, 0};
        result[20] = new int[]{295, 206, 0, 0, 131072, -1, 1, 0};
        result[21] = new int[]{96, 206, 0, 0, 262144, -1, 1, 0};
        result[22] = new int[]{296, 206, 50, 1, 0, 7, 1, 0};

        return result;
    }

    // Bit masks, 5 entries
    int[] flagBits = buildBitMasks();

    /**
     * The four assigned masks cover disjoint bit ranges: 7 is bits 0-2, 56 is bits 3-5, 192 is
     * bits 6-7 and 1792 is bits 8-10. One int can therefore pack four fields, and (value & 56) >>
     * 3 extracts the second.
     */
    private static int[] buildBitMasks() {
        int[] result = new int[5];
        result[0] = 7;
        result[1] = 56;
        result[2] = 192;
        result[3] = 1792;

        return result;
    }

    // 4 entries
    int[] startingItems = buildStartingItems();

    /**
     * Only indices 1 to 3 are assigned. Index 0 keeps Java's default of 0, and index 3 holds -1.
     */
    private static int[] buildStartingItems() {
        int[] result = new int[4];
        result[1] = 15;
        result[2] = 19;
        result[3] = -1;

        return result;
    }

    // 3 rows of 2
    int[][] gaugeColors = {{102400, 13369344}, {270336, 13421568}, {-1, 3329330}};

    // 4 entries
    int[] tierSteps = buildTierSteps();

    /**
     * Index 0 keeps the default 0, which gives 0, 102400, 204800, 307200. These are equal steps of
     * 102400, which is 5 × 20480.
     */
    private static int[] buildTierSteps() {
        int[] result = new int[4];
        result[1] = 102400;
        result[2] = 204800;
        result[3] = 307200;

        return result;
    }

    // 4 entries
    int[] lengthMaps = {102400, 102400, 102400, 102400};

    // 27 rows of 7
    int[][] sizeAdjustments = buildRuleSet();

    /**
     * Column 1 pairs with keyedCodes: each keyedCodes entry {r, c} has c equal to column 1 of row
     * r here. For example, {5, 80} matches row 5 and {26, 116} matches row 26. Column 5 is always
     * 0, 1, 4096 or 20480, and rows 13 to 15 and 25 have -1 in column 1.
     */
    private static int[][] buildRuleSet() {
        int[][] result = new int[27][];
        result[0] = new int[]{1, 114, -1, -1, -1, 0, 0};
        result[1] = new int[]{2, 69, -1, -1, -1, 0, 0};
        result[2] = new int[]{-1, 71, -1, -1, -1, 0, 0};
        result[3] = new int[]{3, 70, -1, -1, -1, 0, 0};
        result[4] = new int[]{8, 84, -1, -1, -1, 1, 0};
        result[5] = new int[]{5, 80, 9, 7, -1, 20480, 0};
        result[6] = new int[]{16, 73, 9, 7, -1, 4096, 0};
        result[7] = new int[]{9, 74, 8, 9, -1, 20480, 0};
        result[8] = new int[]{6, 81, 16, 5, -1, 20480, 0};
        result[9] = new int[]{-1, 79, 0, 9, -1, 20480, 0};
        result[10] = new int[]{13, 204, 15, 13, -1, 0, 0};
        result[11] = new int[]{15, 205, 20, 14, -1, 0, 0};
        result[12] = new int[]{-1, 85, -1, -1, -1, 0, 0};
        result[13] = new int[]{-1, -1, -1, -1, 0, 0, 0};
        result[14] = new int[]{-1, -1, -1, -1, -1, 0, 0};
        result[15] = new int[]{-1, -1, -1, -1, -1, 0, 0};
        result[16] = new int[]{-1, 75, -1, -1, -1, 20480, 0};
        result[17] = new int[]{7, 78, 13, 7, -1, 20480, 0};
        result[18] = new int[]{-1, 207, -1, -1, -1, 20480, 0};
        result[19] = new int[]{-1, 72, -1, -1, -1, 20480, 0};
        result[20] = new int[]{12, 76, 18, 5, -1, 20480, 0};
        result[21] = new int[]{11, 77, 18, 5, -1, 20480, 0};
        // Row 22 is the only row with a non-zero last column; 139264 is 0x22000.
        result[22] = new int[]{-1, 198, -1, -1, 0, 20480, 139264};
        result[23] = new int[]{-1, 82, -1, -1, -1, 20480, 0};
        result[24] = new int[]{-1, 83, -1, -1, -1, 20480, 0};
        result[25] = new int[]{-1, -1, -1, -1, -1, 0, 0};
        result[26] = new int[]{14, 116, 21, 14, -1, 0, 0};

        return result;
    }

    // 10 rows of 2, ending with the {-1, -1} terminator
    int[][] keyedCodes = {{5, 80}, {7, 74}, {17, 78}, {8, 81}, {21, 77}, {20, 76}, {10, 204}, {26, 116}, {11, 205}, {-1, -1}};

    // 9 rows, each ending with -1
    int[][] baseGates = buildBaseGates();

    /**
     * baseGates and leafGates line up row by row with the same lengths, from 2 to 5 ints including
     * the trailing -1. Every baseGates row starts with 2, and every leafGates row starts with 7.
     */
    private static int[][] buildBaseGates() {
        int[][] result = new int[9][];
        result[0] = new int[]{2, -1};
        result[1] = new int[]{2, 1, -1};
        result[2] = new int[]{2, 3, -1};
        result[3] = new int[]{2, 2, -1};
        result[4] = new int[]{2, 2, 1, -1};
        result[5] = new int[]{2, 2, 3, -1};
        result[6] = new int[]{2, 0, 0, -1};
        result[7] = new int[]{2, 3, 0, -1};
        result[8] = new int[]{2, 3, 0, 1, -1};

        return result;
    }

    // 9 rows, each ending with -1
    int[][] leafGates = {{7, -1}, {7, 1, -1}, {7, 11, -1}, {7, 5, -1}, {7, 5, 8, -1}, {7, 5, 8, -1}, {7, 9, 13, -1}, {7, 11, 14, -1}, {7, 11, 14, 12, -1}};

    // 5 rows of 2, ending with the {-1, -1} terminator
    int[][] leafCursors = buildLeafCursors();

    /**
     * The first three pairs match column 1 of sizeAdjustments at the row given by their first
     * value: row 0 there has 114, row 1 has 69 and row 3 has 70.
     */
    private static int[][] buildLeafCursors() {
        int[][] result = new int[5][];
        result[0] = new int[]{0, 114};
        result[1] = new int[]{1, 69};
        result[2] = new int[]{3, 70};
        result[3] = new int[]{4, 201};
        result[4] = new int[]{-1, -1};

        return result;
    }

    // 4 rows of 3
    int[][] leafLimits = {{102400, 102400, 204800}, {61440, 61440, 122880}, {40960, 40960, 81920}, {20480, 20480, 40960}};

    // 7 entries
    int[] depthSteps = buildSortOrder();

    /**
     * Index 2 is never assigned and keeps 0, so the array is {5, 6, 0, 2, 3, 1, 4}. It holds each
     * of 0 to 6 exactly once, so it can reorder seven indices without losing or repeating any.
     */
    private static int[] buildSortOrder() {
        // Built but never used
        int[][] unusedSteps = {{5, 2, 1}, {10, 5, 3}, {15, 10, 5}, {20, 15, 10}};
        int[] result = new int[7];
        result[0] = 5;
        result[1] = 6;
        result[3] = 2;
        result[4] = 3;
        result[5] = 1;
        result[6] = 4;

        return result;
    }

    // 5 entries, ending with -1
    int[] nextMenuStates = buildNextMenuStates();

    private static int[] buildNextMenuStates() {
        // Built but never used
        int[] unusedCodes = {66, 68, 63, 64, 65};
        int[] unusedColors = {16711680, 16711680, 65280, 65280};
        int[] result = new int[5];
        result[0] = 3;
        result[1] = 3;
        result[2] = 3;
        result[3] = 4;
        // The literal 0xFFFFFFFF is -1 as an int, so this entry reads as the same -1 terminator
        // the other tables use.
        result[4] = 0xFFFFFFFF;

        return result;
    }

    // 32 rows of 6
    int[][] edgeTransforms = buildOpRules();

    /**
     * Column 0 equals the row index for rows 0 to 23. Rows 24 to 31 reuse the ids 1, 2, 3, 4, 6,
     * 7, 22 and 23, so a search by column 0 can match two rows, while indexing by row number
     * reaches exactly one. In rows 24 to 29, column 4 alternates between 24 and 25.
     */
    private static int[][] buildOpRules() {
        int[][] result = new int[32][];
        result[0] = new int[]{0, 0, 1, 0, 0, 0};
        result[1] = new int[]{1, 0, 1, 0, 1, 0};
        result[2] = new int[]{2, 0, 1, 0, 2, 0};
        result[3] = new int[]{3, 0, 1, 0, 1, 0};
        result[4] = new int[]{4, 0, 1, 0, 2, 0};
        result[5] = new int[]{5, 0, 0, 0, 0, 0};
        result[6] = new int[]{6, 0, 1, 1, 1, 0};
        result[7] = new int[]{7, 0, 1, 1, 2, 0};
        result[8] = new int[]{8, 0, 0, 0, 0, 0};
        result[9] = new int[]{9, 0, 0, 0, 0, 2};
        result[10] = new int[]{10, 0, 0, 0, 0, 1};
        result[11] = new int[]{11, 0, 0, 0, 0, 2};
        result[12] = new int[]{12, 0, 0, 0, 0, 2};
        result[13] = new int[]{13, 0, 0, 0, 0, 2};
        result[14] = new int[]{14, 0, 0, 0, 0, 2};
        result[15] = new int[]{15, 0, 0, 0, 0, 0};
        result[16] = new int[]{16, 0, 0, 0, 0, 1};
        result[17] = new int[]{17, 0, 0, 0, 0, 0};
        result[18] = new int[]{18, 0, 0, 0, 0, 1};
        result[19] = new int[]{19, 0, 0, 0, 0, 0};
        result[20] = new int[]{20, 0, 0, 0, 0, 3};
        result[21] = new int[]{21, 0, 0, 0, 0, 3};
        result[22] = new int[]{22, 0, 0, 0, 0, 2};
        result[23] = new int[]{23, 0, 0, 0, 0, 1};
        result[24] = new int[]{1, 0, 1, 0, 24, 0};
        result[25] = new int[]{2, 1, 1, 0, 25, 0};
        result[26] = new int[]{3, 0, 1, 0, 24, 0};
        result[27] = new int[]{4, 1, 1, 0, 25, 0};
        result[28] = new int[]{6, 1, 1, 1, 24, 0};
        result[29] = new int[]{7, 1, 1, 1, 25, 0};
        result[30] = new int[]{22, 0, 0, 0, 0, 0};
        result[31] = new int[]{23, 0, 0, 0, 0, 2};

        return result;
    }

    // 4 rows of 4
    int[][] altChains = buildAltChains();

    /**
     * Row i holds -1 in column i. Every other value is below 32, so each one is a valid row index
     * into edgeTransforms.
     */
    private static int[][] buildAltChains() {
        int[][] result = new int[4][];
        result[0] = new int[]{-1, 23, 22, 0};
        result[1] = new int[]{30, -1, 31, 0};
        result[2] = new int[]{30, 23, -1, 0};
        result[3] = new int[]{21, 23, 22, -1};

        return result;
    }

    // 4 groups of 4 pairs
    int[][][] appearanceOptions = buildAppearanceOptions();

    /**
     * Groups 0 to 2 end with a {-1, -1} pair, but group 3 fills all four slots, so a scan must
     * also stop after four pairs. Group 2's third pair {-1, 366} has -1 only as its first value: a
     * scan that checks both values passes it, while one that checks only the first value stops
     * there.
     */
    private static int[][][] buildAppearanceOptions() {
        int[][][] result = new int[4][][];
        result[0] = new int[][]{{7, 249}, {8, 248}, {-1, -1}, {-1, -1}};
        int[][] group1 = new int[4][];
        group1[0] = new int[]{0, 250};
        group1[1] = new int[]{13, 361};
        group1[2] = new int[]{12, 251};
        group1[3] = new int[]{-1, -1};
        result[1] = group1;

        result[2] = new int[][]{{5, 364}, {6, 365}, {-1, 366}, {-1, -1}};
        int[][] group3 = new int[4][];
        group3[0] = new int[]{0, 254};
        group3[1] = new int[]{9, 252};
        group3[2] = new int[]{10, 253};
        group3[3] = new int[]{11, 255};
        result[3] = group3;

        return result;
    }

    // 5 entries
    int[] pageHeaderIds = {243, 244, 245, 271, 153};

    // 2 groups of 6 pairs
    int[][][] midTokens = buildPairTable();

    /**
     * In both groups the second pair has -1 as its second value and the third pair starts with 0.
     * The other first values run 23, 24, 28, 29, 30 in group 0 and 21, 22, 25, 26, 27 in group 1.
     */
    private static int[][][] buildPairTable() {
        int[][][] result = new int[2][][];
        int[][] group0 = new int[6][];
        group0[0] = new int[]{23, 154};
        group0[1] = new int[]{24, -1};
        group0[2] = new int[]{0, 300};
        group0[3] = new int[]{28, 355};
        group0[4] = new int[]{29, 357};
        group0[5] = new int[]{30, 356};
        result[0] = group0;
        int[][] group1 = new int[6][];
        group1[0] = new int[]{21, 162};
        group1[1] = new int[]{22, -1};
        group1[2] = new int[]{0, 354};
        group1[3] = new int[]{25, 358};
        group1[4] = new int[]{26, 300};
        group1[5] = new int[]{27, 356};
        result[1] = group1;

        return result;
    }

    // 5 entries
    int[] startingEquipCodes = buildStartingEquipCodes();

    /**
     * Index 4 is never set and stays 0. The other values split into 16-bit high and low halves: 1
     * is (0, 1), 65537 is 0x10001 (1, 1), 131073 is 0x20001 (2, 1) and 131074 is 0x20002 (2, 2).
     * value >> 16 and value & 0xFFFF recover the two halves.
     */
    private static int[] buildStartingEquipCodes() {
        int[] result = new int[5];
        result[0] = 1;
        result[1] = 65537;
        result[2] = 131073;
        result[3] = 131074;

        return result;
    }

    // 3 entries
    int[] levelHeaderIds = {151, 299, 153};

    // 10 rows of 4; the first column matches the codes in keyedCodes
    int[][] codeTiers = {{80, 277, 282, 287}, {74, 281, 283, 286}, {78, 278, 284, 43}, {81, 279, 285, 288}, {77, 280, -1, -1},
            {76, -1, -1, -1}, {204, -1, -1, -1}, {116, -1, -1, -1}, {205, -1, -1, -1}, {-1, -1, -1, -1}};

    // 10 rows of 4
    int[][] altCodeTiers = {{-1, 225, -1, 185}, {-1, 226, 230, 371}, {-1, 227, 231, 372}, {-1, 228, -1, 233}, {-1, 229, -1, -1},
            {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};

    // 7 rows of 3, ending with the {-1, -1, -1} terminator
    int[][] compareLimits = buildDistanceSteps();

    /**
     * All values are multiples of 20480: 245760 is 12 × 20480 and -225280 is -11 × 20480. The same
     * step divides leafLimits, tierSteps and the 20480 in sizeAdjustments.
     */
    private static int[][] buildDistanceSteps() {
        // Rows 0 to 3 share -225280 in column 1, while column 0 grows by 40960 each row. Rows 4
        // and 5 use smaller values, and the last row is the -1 terminator.
        int[][] result = new int[7][];
        result[0] = new int[]{245760, -225280, 0};
        result[1] = new int[]{286720, -225280, 0};
        result[2] = new int[]{327680, -225280, 40960};
        result[3] = new int[]{368640, -225280, 40960};
        result[4] = new int[]{40960, -20480, 40960};
        result[5] = new int[]{40960, -20480, 81920};
        result[6] = new int[]{-1, -1, -1};

        return result;
    }

    // 8 rows of 4, ending with the {-1, -1, -1, -1} terminator
    int[][] levelSpecs = {{236, 5, 25, 3}, {237, 5, 40, 6}, {238, 10, 60, 10}, {239, 10, 80, 14}, {240, 15, 100, 18},
            {241, 15, 120, 22}, {90, 20, 140, -1}, {-1, -1, -1, -1}};

    // 2 rows of 31
    int[][] eventMessages = {{211, 301, 302, 303, 305, 304, 306, 307, 308, 309, 310, 311, 312, -1, -1, -1, 314, 88, 315, 316, 313,
            317, 321, 322, 323, 324, 325, 327, 326, 328, -1},
            {318, 320, 330, 331, 187, 333, 335, 338, 339, 340, 223, 341, 235, 342, 26, 368, 369, 370, 155, 156, 157, 34,
            188, 213, -1, -1, -1, -1, -1, -1, -1}};

}
