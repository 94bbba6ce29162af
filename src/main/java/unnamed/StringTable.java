/*
 * Holds the game's localized strings and the menu, option, list and label arrays built from them.
 * load reads the whole table from a stream and fills %U placeholders in a few entries. It then
 * builds each array by looking up fixed indices, so the stream must hold at least 152 entries. If
 * savedTitle is set before load, it is put into entries 108, 121 and 129 and then cleared.
 */
package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import java.io.DataInputStream;

public final class StringTable {
    public static String[] labelsL;
    public static String[] labelsM;
    public static String titleText;
    public static String emptyText;
    public static String versionText;
    public static String[] listItems;
    public static byte[] listFlags;
    public static int stateOne;
    public static byte[] stateFlags;
    public static int stateTwo;
    public static String[] optionsB;
    public static byte[] optionFlagsB;
    public static String[] menuItems;
    public static String[] optionsA;
    public static byte[] optionFlags;
    public static String[] unlockLabels;
    public static String[] unlockAltLabels;
    public static String[] hintsA;
    public static byte[] hintFlagsA;
    public static String[] hintsB;
    public static byte[] hintFlagsB;
    public static String[] hintsC;
    public static byte[] hintFlagsC;
    public static String[] hintsD;
    public static byte[] hintFlagsD;
    /**
     * Scratch argument slots for getFormatted; load clears the slots it fills once it has used
     * them.
     */
    public static String[] tempStrings = new String[6];
    public static String savedTitle;
    public static String[] strings;

    static {
        StringTable.hintsA = null;
        StringTable.hintFlagsA = null;
        StringTable.hintsB = null;
        StringTable.hintFlagsB = null;
        StringTable.hintsC = null;
        StringTable.hintFlagsC = null;
        StringTable.hintsD = null;
        StringTable.hintFlagsD = null;
        StringTable.strings = null;
        StringTable.savedTitle = null;
    }

    public static final void load(final DataInputStream in) throws Exception {
        // The count comes first, then that many strings in the format DataOutputStream.writeUTF
        // writes.
        int length = in.readInt();
        StringTable.strings = new String[length];

        for (int i = 0; i < StringTable.strings.length; ++i) {
            StringTable.strings[i] = in.readUTF();
        }

        // Only slot 0 is set, so the title replaces the first %U of each of these entries.
        StringTable.tempStrings[0] = StringTable.savedTitle;
        StringTable.strings[108] = getFormatted(108, StringTable.tempStrings);
        StringTable.strings[121] = getFormatted(121, StringTable.tempStrings);
        StringTable.strings[129] = getFormatted(129, StringTable.tempStrings);
        StringTable.tempStrings[0] = (StringTable.savedTitle = null);
        // Eight menu entries; mainFlags below gives one flag per entry in the same order.
        final String[] main = {getString(17), getString(19), getString(20), getString(21), getString(22), getString(23), getString(24), getString(124)};
        StringTable.stateOne = 1;
        StringTable.stateTwo = 2;
        int j = 0;
        int idx = 0;
        StringTable.menuItems = new String[main.length];
        // Copies element by element into a fresh array, so menuItems does not share main.
        for (j = 0; j < StringTable.menuItems.length; ++j, ++idx) {
            StringTable.menuItems[j] = main[idx];
        }
        final byte[] mainFlags = new byte[8];
        int index1 = 0;
        mainFlags[index1++] = 0;
        mainFlags[index1++] = 2;
        mainFlags[index1++] = 2;
        mainFlags[index1++] = 0;
        mainFlags[index1++] = 0;
        mainFlags[index1++] = 0;
        mainFlags[index1++] = 0;
        mainFlags[index1++] = 0;
        StringTable.stateFlags = new byte[mainFlags.length];
        j = 0;
        // stateFlags gets its own copy of mainFlags in the same way.
        for (idx = 0; j < StringTable.stateFlags.length; ++j, ++idx) {
            StringTable.stateFlags[j] = mainFlags[idx];
        }
        final String[] options = {getString(36), getString(37), getString(38)};
        StringTable.optionsA = options;
        final byte[] optionValues = new byte[3];
        int index2 = 0;
        optionValues[index2++] = 1;
        optionValues[index2++] = 1;
        optionValues[index2++] = 1;
        StringTable.optionFlags = optionValues;
        final String[] options2 = {getString(17), getString(19), getString(20)};
        StringTable.optionsB = options2;
        final byte[] optionValues2 = new byte[4];
        index2 = 0;
        optionValues2[index2++] = 0;
        optionValues2[index2++] = 2;
        optionValues2[index2++] = 2;
        optionValues2[index2++] = 2;
        StringTable.optionFlagsB = optionValues2;
        // Both unlock arrays end with the same two literal entries; only the first two, which are
        // looked up, differ.
        final String[] extra1 = {getString(146), getString(150), "unlock", "reset"};
        StringTable.unlockLabels = extra1;
        final String[] extra2 = {getString(145), getString(149), "unlock", "reset"};
        StringTable.unlockAltLabels = extra2;
        final String[] list = {getString(140), getString(139), getString(23), getString(22), getString(126)};
        StringTable.listItems = list;
        final byte[] listValues = new byte[5];
        index2 = 0;
        listValues[index2++] = 0;
        listValues[index2++] = 0;
        listValues[index2++] = 0;
        listValues[index2++] = 0;
        listValues[index2++] = 0;
        StringTable.listFlags = listValues;
        final String[] labels1 = {getString(134), getString(151)};
        StringTable.labelsL = labels1;
        final String[] labels2 = {getString(26), getString(25)};
        StringTable.labelsM = labels2;
        StringTable.titleText = getString(6);
        final String[] top1 = {getString(129), getString(130)};
        StringTable.emptyText = "";
        StringTable.versionText = getString(107);
        // The version, a fixed number and a fixed text fill the first three %U placeholders of
        // entry 113, in that order.
        StringTable.tempStrings[0] = "" + GameMIDletPunch.appVersion;
        StringTable.tempStrings[1] = "181";
        StringTable.tempStrings[2] = "$Name:  $";
        StringTable.strings[113] = getFormatted(113, StringTable.tempStrings);
        // Clears the three slots so later getFormatted calls do not reuse these values.
        StringTable.tempStrings[0] = (StringTable.tempStrings[1] = (StringTable.tempStrings[2] = null));
    }

    public static final String getString(final int i) {
        // A null entry reads as emptyText instead of null.
        return (StringTable.strings[i] == null) ? StringTable.emptyText : StringTable.strings[i];
    }

    /**
     * Each argument replaces the earliest %U still left, so "%U of %U" with "3" and "5" gives "3
     * of 5". Arguments beyond the placeholders change nothing.
     */
    public static final String getFormatted(final int id, final String[] args) {
        String src = getString(id);
        for (int j = 0; j < args.length; ++j) {
            src = replaceFirst(src, "%U", args[j]);
        }
        return src;
    }

    public static final String replaceFirst(final String src, final String target, final String replacement) {
        final int index = src.indexOf(target);
        // Returns src itself when target is absent; otherwise it splices the replacement in place
        // of the first match.
        return (index == -1) ? src : (src.substring(0, index) + replacement + src.substring(index + target.length()));
    }
}
