package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Game.resources: reads the resource files (string tables, data tables, .aej animations) and
 * keeps the saved game, one record in the RecordStore "save": the progress in GameConfig and
 * the hero's lasting state.
 */
public final class SaveManager {

    private static final String STORE = "save";

    /** Bumped when the record layout changes; a record of another version is ignored. */
    private static final int VERSION = 1;

    /** Read buffer shared by the resource reads; reset() empties it between groups of loads. */
    public ByteArrayOutputStream loader = new ByteArrayOutputStream();

    public SaveManager() {
    }

    // ------------------------------------------------------------------------------ resources

    /** The bytes of a resource, or null when it is absent. */
    private byte[] readAll(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            Game.log("missing resource " + path);
            return null;
        }
        try {
            // The buffer is shared, so it is emptied before each read in case an earlier read left
            // bytes in it.
            loader.reset();
            byte[] buf = new byte[1024];
            int n;
            // The loop runs until read() returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                loader.write(buf, 0, n);
            }
            return loader.toByteArray();
        } catch (Exception e) {
            Game.log("read " + path + ": " + e);
            return null;
        } finally {
            // toByteArray() returns a copy, so emptying the buffer here leaves the returned bytes
            // intact.
            loader.reset();
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** A UTF-8 text resource, one string a line (an absent file gives no lines). */
    public String[] loadLines(String path) {
        byte[] data = readAll(path);
        return data == null ? new String[0] : lines(data);
    }

    /** UTF-8 text split into its lines. */
    static String[] lines(byte[] data) {
        String text;
        try {
            // If UTF-8 is not supported, the text falls back to the platform's default encoding.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // Empty data gives no lines. A final '\n' adds no empty last line, but "a\n\nb" gives "a",
        // "", "b".
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = text.substring(start, end);
            // Drops the '\r' of CRLF line ends, so Windows files give the same lines.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A table of integers: one row a line, numbers separated by spaces; blank lines and lines
     * starting with '#' are skipped.
     */
    public int[][] readData(String path) {
        String[] lines = loadLines(path);
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // The line is trimmed first, so an indented '#' line is still skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            rows.addElement(row(line));
        }
        int[][] table = new int[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** The integers of one line, separated by spaces or tabs. */
    static int[] row(String line) {
        Vector numbers = new Vector();
        int pos = 0;
        while (pos < line.length()) {
            while (pos < line.length() && (line.charAt(pos) == ' ' || line.charAt(pos) == '\t')) {
                pos++;
            }
            int end = pos;
            while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                end++;
            }
            // A run of spaces or tabs yields no empty token. Example: "3  -1\t7" gives {3, -1, 7}.
            if (end > pos) {
                numbers.addElement(line.substring(pos, end));
            }
            pos = end;
        }
        int[] row = new int[numbers.size()];
        for (int j = 0; j < row.length; j++) {
            // A token that is not an integer throws NumberFormatException out of readData.
            row[j] = Integer.parseInt((String) numbers.elementAt(j));
        }
        return row;
    }

    /** The raw bytes of an .aej animation, or null when it is absent. */
    public byte[] openAnimation(String path) {
        return readAll(path);
    }

    // ------------------------------------------------------------------------------ saved game

    /** Whether a saved game exists (it offers Continue). */
    public static boolean hasSave() {
        return readRecord() != null;
    }

    /** Stores the progress and the hero, after a level or a village step. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order is the record layout; loadSave reads the same fields in the same
            // order. Any change here needs the same change there and a new VERSION.
            out.writeInt(VERSION);
            out.writeInt(GameConfig.storyStep);
            out.writeInt(GameConfig.currentLevel);
            out.writeInt(GameConfig.pathTarget);
            out.writeInt(GameConfig.pathFrom);
            out.writeInt(GameConfig.dialogTrigger);
            out.writeInt(GameConfig.dialogSource);
            out.writeInt(GameConfig.difficulty);
            out.writeLong(GameConfig.totalMillis);
            // The number of flags written is not stored; it follows the shape of levelFlags.
            // Changing that shape changes the layout, so VERSION must change too.
            for (int i = 0; i < GameConfig.levelFlags.length; i++) {
                for (int j = 0; j < GameConfig.levelFlags[i].length; j++) {
                    out.writeBoolean(GameConfig.levelFlags[i][j]);
                }
            }
            HeroActor.write(out);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The store holds one record. RMS ids start at 1, so the first save adds record 1 and
            // later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // This is set only after the record was written; a failed save leaves it as it was.
            GameConfig.continueAvailable = true;
        } catch (Exception e) {
            Game.log("save: " + e);
        }
    }

    /** Goes back to the last save: GameConfig and the hero as saved (nothing when there is none). */
    public static void loadSave() {
        byte[] data = readRecord();
        // Continue is offered only while a record with this version exists.
        GameConfig.continueAvailable = data != null;
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips the version field, which readRecord has already checked.
            in.readInt();
            GameConfig.storyStep = in.readInt();
            GameConfig.currentLevel = in.readInt();
            GameConfig.pathTarget = in.readInt();
            GameConfig.pathFrom = in.readInt();
            GameConfig.dialogTrigger = in.readInt();
            GameConfig.dialogSource = in.readInt();
            GameConfig.difficulty = in.readInt();
            GameConfig.totalMillis = in.readLong();
            for (int i = 0; i < GameConfig.levelFlags.length; i++) {
                for (int j = 0; j < GameConfig.levelFlags[i].length; j++) {
                    GameConfig.levelFlags[i][j] = in.readBoolean();
                }
            }
            HeroActor.read(in);
        } catch (Exception e) {
            Game.log("load: " + e);
        }
    }

    /** The saved record when it exists and has this version, else null. */
    private static byte[] readRecord() {
        RecordStore store = null;
        try {
            // false means a missing store is not created; the exception it causes ends in the
            // catch as "no saved game".
            store = RecordStore.openRecordStore(STORE, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            byte[] data = store.getRecord(1);
            // At least 4 bytes are needed before the version int can be read.
            if (data == null || data.length < 4
                    || new DataInputStream(new ByteArrayInputStream(data)).readInt() != VERSION) {
                return null;
            }
            return data;
        } catch (Exception e) {
            // No store yet: no saved game.
            return null;
        } finally {
            // Runs on every return path, including the early null returns.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
