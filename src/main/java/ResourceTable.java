/*
 * Loads record tables from binary files into static arrays for groups 0, 1 and 2, and turns single
 * records into Item objects. loadTable reads a file into fresh staging arrays through readGroup
 * and then hands those arrays to one group. buildItem points the cur fields at one record and
 * copies the fields named by its layout into a new Item. The getItems methods wrap buildItem to
 * select records by id list, by kind or by a kind bit mask. All state is static and shared, and a
 * group must be loaded before any of its records is built.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class ResourceTable {
    /**
     * KIND_NONE, KIND_ONE and KIND_TWO equal the group numbers 0, 1 and 2 that loadTable and
     * buildItem take.
     */
    public static final int KIND_NONE = 0;

    public static final int KIND_ONE = 1;

    public static final int KIND_TWO = 2;

    /**
     * FLAG_8 to FLAG_16777216 have the values of mask bits that getItemsByIdsFiltered tests. 8
     * admits kind 3, 2048 and 4194304 admit kind 0, 8388608 admits kind 1 and 16777216 admits kind
     * 2.
     */
    public static final int FLAG_8 = 8;

    public static final int FLAG_16 = 16;

    public static final int FLAG_2048 = 2048;

    public static final int FLAG_4194304 = 4194304;

    public static final int FLAG_8388608 = 8388608;

    public static final int FLAG_16777216 = 16777216;

    public static final int MODE_0 = 0;

    public static final int MODE_1 = 1;

    public static final int MODE_2 = 2;

    public static final int MODE_3 = 3;

    public static final int MODE_4 = 4;

    public static final int MODE_6 = 6;

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    public static final int TYPE_6 = 6;

    public static final int TYPE_7 = 7;

    public static final int LEVEL_0 = 0;

    public static final int LEVEL_1 = 1;

    public static final int LEVEL_2 = 2;

    public static final int OPTION_0 = 0;

    public static final int OPTION_1 = 1;

    public static final int CLASS_0 = 0;

    public static final int CLASS_1 = 1;

    public static final int CLASS_2 = 2;

    public static final int CLASS_3 = 3;

    public static final int CLASS_4 = 4;

    public static final int CLASS_5 = 5;

    /**
     * FLAG_1, FLAG_2 and FLAG_4 have the values of the mask bits getItemsByIdsFiltered tests for
     * kinds 0, 1 and 2.
     */
    public static final int FLAG_1 = 1;

    public static final int FLAG_2 = 2;

    public static final int FLAG_4 = 4;

    public static final int TIER_1 = 1;

    public static final int TIER_2 = 2;

    public static final int TIER_3 = 3;

    public static final int ROLE_0 = 0;

    public static final int ROLE_1 = 1;

    public static final int ROLE_2 = 2;

    public static final int ROLE_3 = 3;

    public static final int INDEX_3 = 3;

    public static final int STATE_0 = 0;

    public static final int STATE_1 = 1;

    public static final int STATE_2 = 2;

    public static final int STATE_3 = 3;

    public static final int STATE_4 = 4;

    public static final int GROUP_0 = 0;

    public static final int GROUP_1 = 1;

    public static final int GROUP_2 = 2;

    public static final int GROUP_3 = 3;

    public static final int RANK_0 = 0;

    public static final int RANK_1 = 1;

    public static final int RANK_2 = 2;

    public static final int RANK_3 = 3;

    public static final int RANK_4 = 4;

    public static final int RANK_5 = 5;

    public static final int RANK_6 = 6;

    public static final int PHASE_0 = 0;

    public static final int PHASE_1 = 1;

    public static final int PHASE_2 = 2;

    public static final int PHASE_3 = 3;

    public static final int PHASE_4 = 4;

    public static final int PHASE_5 = 5;

    public static final int PHASE_6 = 6;

    public static final int PHASE_7 = 7;

    public static final int PHASE_8 = 8;

    public static final int ALT_KIND_TWO = 2;

    public static final int ALT_KIND_NONE = 0;

    public static final int ALT_KIND_ONE = 1;

    /**
     * The cur fields point at the record that buildItem last selected. They share the group arrays
     * rather than copying them, and each call overwrites them.
     */
    public static short[] curShorts = null;

    public static int[] curInts = null;

    public static boolean[] curBools = null;

    public static short[][] curShortGrids = null;

    public static byte[] curBytes = null;

    public static String[] curStrings = null;

    public static byte[][] curByteGrids = null;

    public static byte[] curFlags = null;

    /**
     * Each group1 array is indexed by record number from 0 to group1Count - 1. The arrays stay
     * null until loadTable runs for group 1.
     */
    public static int group1Count = 0;

    public static short[][] group1Shorts = null;

    public static int[][] group1Ints = null;

    public static boolean[][] group1Bools = null;

    public static short[][][] group1ShortGrids = null;

    public static byte[][] group1Bytes = null;

    public static String[][] group1Strings = null;

    public static byte[][][] group1ByteGrids = null;

    public static byte[][] group1Flags = null;

    /**
     * Scans group 1 records 0 to group1Count - 1 and returns, in record order, each record whose
     * kind equals paramInt. With kinds {0, 2, 0} and paramInt 0, the result holds records 0 and 2.
     * Every record is built in order to test it, so the cur fields end on the last record.
     */
    public static Item[] getItemsOfType(int paramInt) {
        int i = 0;
        Vector vector = new Vector();
        for (int j = 0; j < group1Count; j++) {
            Item item = buildItem(1, j);
            // item.kind is taken from the record's first flag byte, so this compares that byte.
            if (item.kind == paramInt)
                vector.addElement(item);
        }
        // Copies into an array of exact size; no match or an empty group gives a zero-length
        // array.
        Item[] arrayOfItem = new Item[vector.size()];
        for (; i < arrayOfItem.length; i++)
            arrayOfItem[i] = (Item) vector.elementAt(i);
        return arrayOfItem;
    }

    /**
     * Group 0 arrays are indexed by record number like group 1's. buildItem reads them with one
     * fixed layout.
     */
    public static int group0Count = 0;

    public static short[][] group0Shorts = null;

    public static int[][] group0Ints = null;

    public static boolean[][] group0Bools = null;

    public static short[][][] group0ShortGrids = null;

    public static byte[][] group0Bytes = null;

    public static String[][] group0Strings = null;

    public static byte[][][] group0ByteGrids = null;

    public static byte[][] group0Flags = null;

    /**
     * Group 2 arrays have the same per-record indexing. getItemsByIdsFiltered reads only from this
     * group.
     */
    public static int group2Count = 0;

    public static short[][] group2Shorts = null;

    public static int[][] group2Ints = null;

    public static boolean[][] group2Bools = null;

    public static short[][][] group2ShortGrids = null;

    public static byte[][] group2Bytes = null;

    public static String[][] group2Strings = null;

    public static byte[][][] group2ByteGrids = null;

    public static byte[][] group2Flags = null;

    public static String[][] stagingStrings2 = null;

    public static byte[] stagingBytes = null;

    /**
     * loadTable allocates the staging arrays anew on each call, readGroup fills them, and then
     * they are assigned by reference to one group. A later load therefore never overwrites an
     * earlier group's rows.
     */
    public static short[][] stagingShorts = null;

    public static int[][] stagingInts = null;

    public static boolean[][] stagingBools = null;

    public static short[][][] stagingShortGrids = null;

    public static byte[][] stagingBytesRows = null;

    public static String[][] stagingStringRows = null;

    public static byte[][][] stagingByteGrids = null;

    public static byte[][] stagingFlags = null;

    private static int loadCount = 0;

    /**
     * Reads record paramInt into the staging rows. The order of reads is the file format and must
     * stay as it is: a lead byte, then booleans, bytes, shorts, ints, a byte grid, a short grid,
     * strings and flag bytes. Each list is preceded by a one-byte count. Counts are signed, so a
     * count byte above 127 reads as negative and the array allocation throws
     * NegativeArraySizeException. IOException goes to the caller.
     */
    private static void readGroup(int paramInt, DataInputStream paramDataInputStream) throws IOException{


        int j = 0;
        byte b = paramDataInputStream.readByte();

        stagingBools[paramInt] = new boolean[paramDataInputStream.readByte()];
        for (int i =0; i < stagingBools[paramInt].length; i++)
            stagingBools[paramInt][i] = paramDataInputStream.readBoolean();


        // The leading byte of the record is kept as the first entry of the byte row.
        stagingBytesRows[paramInt] = new byte[paramDataInputStream.readByte() + 1];
        // The loop starts at 1 so index 0 stays free for the lead byte; a count of 3 gives a row
        // of 4.
        for (int i = 1; i < stagingBytesRows[paramInt].length; i++)
            stagingBytesRows[paramInt][i] = paramDataInputStream.readByte();

        // For lead byte 5 followed by count 2 and bytes 7 and 9, the row becomes {5, 7, 9}, so
        // buildItem reads data bytes from index 1.
        stagingBytesRows[paramInt][0] = b;


        stagingShorts[paramInt] = new short[paramDataInputStream.readByte()];
        for (int i = 0; i < stagingShorts[paramInt].length; i++)
            stagingShorts[paramInt][i] = paramDataInputStream.readShort();


        stagingInts[paramInt] = new int[paramDataInputStream.readByte()];
        for (int i = 0; i < stagingInts[paramInt].length; i++)
            stagingInts[paramInt][i] = paramDataInputStream.readInt();


        // Each row has its own count byte, so rows can differ in length. Two rows of lengths 1 and
        // 3 take 1 + (1 + 1) + (1 + 3) = 7 bytes.
        stagingByteGrids[paramInt] = new byte[paramDataInputStream.readByte()][];

        for (int i = 0; i < stagingByteGrids[paramInt].length; i++) {
            stagingByteGrids[paramInt][i] = new byte[paramDataInputStream.readByte()];
            for (int k = 0; k < stagingByteGrids[paramInt][i].length; k++)
                stagingByteGrids[paramInt][i][k] = paramDataInputStream.readByte();
        }


        // Same shape as the byte grid, but every value takes two bytes; rows of lengths 1 and 3
        // take 1 + (1 + 2) + (1 + 6) = 11 bytes.
        stagingShortGrids[paramInt] = new short[paramDataInputStream.readByte()][];

        for (int i = 0; i < stagingShortGrids[paramInt].length; i++) {
            stagingShortGrids[paramInt][i] = new short[paramDataInputStream.readByte()];
            for (int k = 0; k < stagingShortGrids[paramInt][i].length; k++)
                stagingShortGrids[paramInt][i][k] = paramDataInputStream.readShort();
        }


        // readUTF reads a two-byte length and then that many modified UTF-8 bytes for each string.
        stagingStringRows[paramInt] = new String[paramDataInputStream.readByte()];
        for (int i = 0; i < stagingStringRows[paramInt].length; i++)
            stagingStringRows[paramInt][i] = paramDataInputStream.readUTF();


        // buildItem reads flag index 0 as the layout byte, so a record with no flag bytes cannot
        // be built.
        stagingFlags[paramInt] = new byte[paramDataInputStream.readByte()];
        for (int i = j; i < stagingFlags[paramInt].length; i++) {
            stagingFlags[paramInt][i] = paramDataInputStream.readByte();
        }
    }


    /**
     * Builds one Item per id, in the given order, from group paramInt. Duplicate ids give separate
     * Item objects and an empty id array gives an empty result. An id outside the group's records
     * throws ArrayIndexOutOfBoundsException from buildItem.
     */
    public static Item[] getItemsByIds(int paramInt, short[] paramArrayOfshort) {
        Item[] arrayOfItem = new Item[paramArrayOfshort.length];
        for (int i = 0; i < paramArrayOfshort.length; i++)
            arrayOfItem[i] = buildItem(paramInt, paramArrayOfshort[i]);
        return arrayOfItem;
    }

    /**
     * Returns, in id order, the group 2 records whose kind the paramInt2 bit mask admits.
     */
    public static Item[] getItemsByIdsFiltered(int paramInt1, short[] paramArrayOfshort, int paramInt2) {
        int i = 0;
        // The capacity is the id count, which is the most items the result can hold.
        Vector vector = new Vector(paramArrayOfshort.length);
        for (int j = 0; j < paramArrayOfshort.length; j++) {
            // Negative ids are passed over before any lookup, so they never reach buildItem as an
            // array index.
            if (paramArrayOfshort[j] >= 0) {
                Item item = buildItem(2, paramArrayOfshort[j]);
                // Bits 0x1, 0x2, 0x4 and 0x8 admit kinds 0 to 3. 0x800 and 0x400000 also admit
                // kind 0, 0x800000 admits kind 1 and 0x1000000 admits kind 2, and no other kind is
                // ever kept. For mask 0x5 and ids {3, -1, 8}, where record 3 has kind 0 and record
                // 8 has kind 1, only record 3 is returned.
                if ((item.kind == 0 && (paramInt2 & 0x1) != 0) || (item.kind == 1 && (paramInt2 & 0x2) != 0) || (item.kind == 2 && (paramInt2 & 0x4) != 0) || (item.kind == 3 && (paramInt2 & 0x8) != 0) || (item.kind == 0 && (paramInt2 & 0x800) != 0) || (item.kind == 0 && (0x400000 & paramInt2) != 0) || (item.kind == 1 && (0x800000 & paramInt2) != 0) || (item.kind == 2 && (0x1000000 & paramInt2) != 0))
                    vector.addElement(item);
            }
        }
        // When nothing matches, the result is a zero-length array, not null.
        Item[] arrayOfItem = new Item[vector.size()];
        for (; i < arrayOfItem.length; i++)
            arrayOfItem[i] = (Item) vector.elementAt(i);
        return arrayOfItem;
    }

    /**
     * Reads a whole table into group paramInt, which is 0, 1 or 2. The file holds a short record
     * count and then that many records in readGroup's format. The count is stored before any
     * record is read, but the group's arrays are replaced only after all records are read. A read
     * failure part way therefore leaves the new count next to the group's previous arrays. For any
     * other group value, only the staging fields receive the table.
     */
    public static void loadTable(String paramString, int paramInt) {
        DataInputStream dataInputStream = new DataInputStream(MIDPHelper.L(paramString));
        try {
            // A negative count makes the allocations below throw NegativeArraySizeException, which
            // this method does not catch.
            short s = dataInputStream.readShort();
            switch (paramInt) {
                case 0:
                    group0Count = s;
                    break;
                case 1:
                    group1Count = s;
                    break;
                case 2:
                    group2Count = s;
                    break;
            }
            // Slot i of each staging array receives record i from readGroup.
            stagingBytesRows = new byte[s][];
            stagingShorts = new short[s][];
            stagingInts = new int[s][];
            stagingBools = new boolean[s][];
            stagingShortGrids = new short[s][][];

            stagingFlags = new byte[s][];
            stagingStringRows = new String[s][];
            stagingByteGrids = new byte[s][][];
            for (int i = 0; i < s; i++) {
                readGroup(i, dataInputStream);
            }
            // References are handed over, not copies, and the staging fields keep pointing at
            // these arrays until the next loadTable.
            switch (paramInt) {
                case 0:
                    group0Shorts = stagingShorts;
                    group0Ints = stagingInts;
                    group0Bools = stagingBools;
                    group0ShortGrids = stagingShortGrids;
                    group0Bytes = stagingBytesRows;
                    group0Strings = stagingStringRows;
                    group0ByteGrids = stagingByteGrids;
                    group0Flags = stagingFlags;
                    break;

                case 1:
                    group1Shorts = stagingShorts;
                    group1Ints = stagingInts;
                    group1Bools = stagingBools;
                    group1ShortGrids = stagingShortGrids;
                    group1Bytes = stagingBytesRows;
                    group1Strings = stagingStringRows;
                    group1ByteGrids = stagingByteGrids;
                    group1Flags = stagingFlags;
                    break;

                case 2:
                    group2Shorts = stagingShorts;
                    group2Ints = stagingInts;
                    group2Bools = stagingBools;
                    group2ShortGrids = stagingShortGrids;
                    group2Bytes = stagingBytesRows;
                    group2Strings = stagingStringRows;
                    group2ByteGrids = stagingByteGrids;
                    group2Flags = stagingFlags;
                    break;
            }
        } catch (IOException iOException) {
        }
        // Closing has its own try, so it is attempted whether or not the reads succeeded.
        try {
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Builds a new Item from record paramInt2 of group paramInt1. The record's rows are first set
     * in the cur fields, then a layout is chosen. Group 0 has a single layout, and groups 1 and 2
     * choose theirs by the first flag byte. An unloaded group throws NullPointerException, and an
     * index outside 0 to count - 1 throws ArrayIndexOutOfBoundsException. Array fields such as
     * extraStats or buffIds share the loaded table's arrays, so changing them changes the table.
     */
    public static Item buildItem(int paramInt1, int paramInt2) {
        // For a group value other than 0, 1 or 2, the cur fields keep the previous row and the
        // Item gets only its itemType.
        switch (paramInt1) {
            case 0:
                curShorts = group0Shorts[paramInt2];
                curInts = group0Ints[paramInt2];
                curBools = group0Bools[paramInt2];
                curShortGrids = group0ShortGrids[paramInt2];
                curBytes = group0Bytes[paramInt2];
                curStrings = group0Strings[paramInt2];
                curByteGrids = group0ByteGrids[paramInt2];
                curFlags = group0Flags[paramInt2];
                break;

            case 1:
                curShorts = group1Shorts[paramInt2];
                curInts = group1Ints[paramInt2];
                curBools = group1Bools[paramInt2];
                curShortGrids = group1ShortGrids[paramInt2];
                curBytes = group1Bytes[paramInt2];
                curStrings = group1Strings[paramInt2];
                curByteGrids = group1ByteGrids[paramInt2];
                curFlags = group1Flags[paramInt2];
                break;

            case 2:
                curShorts = group2Shorts[paramInt2];
                curInts = group2Ints[paramInt2];
                curBools = group2Bools[paramInt2];
                curShortGrids = group2ShortGrids[paramInt2];
                curBytes = group2Bytes[paramInt2];
                curStrings = group2Strings[paramInt2];
                curByteGrids = group2ByteGrids[paramInt2];
                curFlags = group2Flags[paramInt2];
                break;
        }
        // The first flag byte selects the record layout within the group.
        byte b = curFlags[0];

        // Every branch sets item.kind from curFlags[0], so an Item's kind equals the layout byte
        // that chose its branch. Fields that a layout does not list keep Item's defaults.
        Item item = new Item();
        switch (paramInt1) {
            // The layout byte does not select fields here. Each record needs shorts 0 to 12 (index
            // 4 is not read), one data byte, one short grid, two strings and three flag bytes.
            case 0:
                item.levelReq = curBytes[1];
                item.id = curShorts[0];
                item.buyPrice = curShorts[1];
                item.sellPrice = curShorts[2];
                item.iconIndex = curShorts[3];
                item.hpBonus = curShorts[5];
                item.spBonus = curShorts[6];
                item.minAttack = curShorts[7];
                item.maxAttack = curShorts[8];
                item.defBonus = curShorts[9];
                item.critBonus = curShorts[10];
                item.dodgeBonus = curShorts[11];
                item.hitBonus = curShorts[12];

                item.extraStats = curShortGrids[0];
                item.name = curStrings[0];
                item.description = curStrings[1];
                item.kind = curFlags[0];
                item.genderReq = curFlags[1];
                item.classReq = curFlags[2];

                break;



            case 1:
                // Group 1 uses layouts 0 to 8. Any other layout value leaves the Item with only
                // its itemType. Each record must hold at least the indices its case reads, so
                // layout 8, for example, needs 12 shorts.
                switch (b) {
                    // Needs 2 booleans, data bytes 1 to 5, shorts 0 to 7 (index 4 is not read),
                    // two strings and two flags; flag 1 becomes targetCount.
                    case 0:
                        item.endsTurn = curBools[0];
                        item.revive = curBools[1];
                        item.levelReq = curBytes[1];
                        item.targetMode = curBytes[2];
                        item.hpRestorePercent = curBytes[3];
                        item.spRestorePercent = curBytes[4];
                        item.rageRestorePercent = curBytes[5];
                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.hpRestore = curShorts[5];
                        item.spRestore = curShorts[6];
                        item.rageRestore = curShorts[7];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        item.targetCount = curFlags[1];

                        break;

                    // Needs at least 6 shorts, since skillId is at index 5.
                    case 1:
                        item.levelReq = curBytes[1];
                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];

                        item.skillId = curShorts[5];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        break;

                    // Needs 5 booleans, 2 data bytes, 4 shorts, two strings and two flags.
                    case 2:
                        item.endsTurn = curBools[0];

                        item.curesFreeze = curBools[1];
                        item.curesBurn = curBools[2];
                        item.curesChaos = curBools[3];
                        item.escape = curBools[4];
                        item.levelReq = curBytes[1];
                        item.targetMode = curBytes[2];

                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        item.targetCount = curFlags[1];

                        break;

                    case 3:
                        item.levelReq = curBytes[1];

                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];

                        break;

                    // Layouts 4 and 5 set the same fields, so only kind shows which of the two was
                    // chosen.
                    case 4:
                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];

                        break;

                    case 5:
                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];

                        break;

                    // Only id is read from the shorts, but six short grids are required for the
                    // reward fields.
                    case 6:
                        item.id = curShorts[0];

                        item.rewardGold = curShortGrids[0];
                        item.rewardExp = curShortGrids[1];
                        item.rewardItemIds = curShortGrids[2];
                        item.rewardItemCounts = curShortGrids[3];
                        item.rewardEquipIds = curShortGrids[4];
                        item.rewardEquipCounts = curShortGrids[5];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        break;

                    // Unlike layouts 1 to 5, this layout stores curShorts[1] into iconIndex rather
                    // than buyPrice.
                    case 7:
                        item.levelReq = curBytes[1];
                        item.id = curShorts[0];
                        item.iconIndex = curShorts[1];

                        item.rewardGold = curShortGrids[0];
                        item.rewardExp = curShortGrids[1];
                        item.rewardItemIds = curShortGrids[2];
                        item.rewardItemCounts = curShortGrids[3];
                        item.rewardEquipIds = curShortGrids[4];
                        item.rewardEquipCounts = curShortGrids[5];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        break;

                    // The seven boost fields come from shorts 5 to 11 in the order listed, after
                    // id, prices and icon at 0 to 3.
                    case 8:
                        item.levelReq = curBytes[1];
                        item.targetMode = curBytes[2];
                        item.id = curShorts[0];
                        item.buyPrice = curShorts[1];
                        item.sellPrice = curShorts[2];
                        item.iconIndex = curShorts[3];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        item.targetCount = curFlags[1];
                        item.defBoost = curShorts[5];
                        item.mpBoost = curShorts[6];
                        item.lukBoost = curShorts[7];
                        item.chaBoost = curShorts[8];
                        item.intBoost = curShorts[9];
                        item.agiBoost = curShorts[10];
                        item.hpBoost = curShorts[11];



                        break;
                }

                break;
            case 2:
                // Group 2 uses layouts 0 to 3, and any other value leaves only the itemType set.
                // Layout 1 needs 6 booleans, bytes up to index 7, 15 shorts and 7 flag bytes.
                switch (b) {
                    // Needs 4 booleans, data bytes 1 to 5, 16 shorts (hitDelay is at index 15),
                    // one short grid, two strings and 7 flags. Flag 3 is statusType here, while
                    // layout 1 stores the same slot as buffMode.
                    case 0:
                        item.darkenScreen = curBools[0];
                        item.hideAllies = curBools[1];
                        item.hideEnemies = curBools[2];
                        item.centerUnits = curBools[3];
                        item.animId = curBytes[1];
                        item.hpCostPercent = curBytes[2];
                        item.spCostPercent = curBytes[3];
                        item.rageCostPercent = curBytes[4];
                        item.targetMode = curBytes[5];

                        item.id = curShorts[0];
                        item.iconIndex = curShorts[1];

                        item.targetSkill = curShorts[2];
                        item.hpCost = curShorts[3];
                        item.spCost = curShorts[4];
                        item.rageCost = curShorts[5];
                        item.damagePercent = curShorts[6];
                        item.flatDamage = curShorts[7];
                        item.hitCount = curShorts[8];
                        item.statusTurns = curShorts[9];
                        item.level = curShorts[10];
                        item.castAnimId = curShorts[11];
                        item.cost = curShorts[12];
                        item.skillLevelReq = curShorts[13];
                        item.familyId = curShorts[14];
                        item.hitDelay = curShorts[15];

                        item.buffIds = curShortGrids[0];
                        item.name = curStrings[0];

                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        item.statKind = curFlags[1];
                        item.targetCount = curFlags[2];
                        item.statusType = curFlags[3];
                        item.focusMode = curFlags[4];
                        item.shakeMode = curFlags[5];
                        item.flashMode = curFlags[6];



                        break;
                    // Shorts 6 to 9 hold healAmount, spHeal, buffTurns and hitDelay here, where
                    // layout 0 uses those indices for damage and status fields.
                    case 1:
                        item.revive = curBools[0];
                        item.darkenScreen = curBools[1];
                        item.hideAllies = curBools[2];
                        item.hideEnemies = curBools[3];
                        item.centerUnits = curBools[4];
                        item.animId = curBytes[1];
                        item.hpCostPercent = curBytes[2];
                        item.spCostPercent = curBytes[3];
                        item.rageCostPercent = curBytes[4];
                        item.targetMode = curBytes[5];
                        item.healPercent = curBytes[6];
                        item.spHealPercent = curBytes[7];
                        item.id = curShorts[0];
                        item.iconIndex = curShorts[1];
                        item.targetSkill = curShorts[2];
                        item.hpCost = curShorts[3];
                        item.spCost = curShorts[4];
                        item.rageCost = curShorts[5];
                        item.healAmount = curShorts[6];
                        item.spHeal = curShorts[7];
                        item.buffTurns = curShorts[8];
                        item.hitDelay = curShorts[9];
                        item.level = curShorts[10];
                        item.castAnimId = curShorts[11];
                        item.cost = curShorts[12];
                        item.skillLevelReq = curShorts[13];
                        item.familyId = curShorts[14];
                        item.buffIds = curShortGrids[0];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        item.statKind = curFlags[1];
                        item.targetCount = curFlags[2];
                        item.buffMode = curFlags[3];
                        item.focusMode = curFlags[4];
                        item.shakeMode = curFlags[5];
                        item.flashMode = curFlags[6];
                        break;
                    // Needs 4 data bytes, 13 shorts and two short grids: buffIds comes from grid 0
                    // and extraStats from grid 1. No booleans are read, and kind is the only flag
                    // used.
                    case 2:
                        item.animId = curBytes[1];
                        item.maxHpPercent = curBytes[2];
                        item.maxSpPercent = curBytes[3];
                        item.attackPercent = curBytes[4];

                        item.id = curShorts[0];
                        item.iconIndex = curShorts[1];
                        item.targetSkill = curShorts[2];

                        item.hpBonus = curShorts[3];
                        item.spBonus = curShorts[4];
                        item.minAttack = curShorts[5];
                        item.maxAttack = curShorts[6];
                        item.defBonus = curShorts[7];
                        item.critBonus = curShorts[8];
                        item.dodgeBonus = curShorts[9];
                        item.hitBonus = curShorts[10];

                        item.skillLevelReq = curShorts[11];
                        item.familyId = curShorts[12];

                        item.buffIds = curShortGrids[0];
                        item.extraStats = curShortGrids[1];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];

                        break;
                    // Like layout 2, but level is inserted at short 3, which moves the stat
                    // bonuses to shorts 4 to 11. extraStats comes from grid 0 and buffIds is not
                    // set.
                    case 3:
                        item.beneficial = curBools[0];
                        item.animId = curBytes[1];
                        item.maxHpPercent = curBytes[2];
                        item.maxSpPercent = curBytes[3];
                        item.attackPercent = curBytes[4];
                        item.id = curShorts[0];
                        item.iconIndex = curShorts[1];
                        item.targetSkill = curShorts[2];
                        item.level = curShorts[3];
                        item.hpBonus = curShorts[4];
                        item.spBonus = curShorts[5];
                        item.minAttack = curShorts[6];
                        item.maxAttack = curShorts[7];
                        item.defBonus = curShorts[8];
                        item.critBonus = curShorts[9];
                        item.dodgeBonus = curShorts[10];
                        item.hitBonus = curShorts[11];
                        item.extraStats = curShortGrids[0];
                        item.name = curStrings[0];
                        item.description = curStrings[1];
                        item.kind = curFlags[0];
                        break;
                }

                break;
        }

        // Set after the switch, so every Item records the group it came from, even when no layout
        // matched; buildItem(2, 7) gives itemType 2.
        item.itemType = (byte) paramInt1;
        return item;
    }
}
