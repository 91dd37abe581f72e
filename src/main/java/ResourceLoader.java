/*
 * Loads one resource file at a time into the shared instance's fields. load reads the whole stream
 * as UTF-8 text and cuts it into lines and cells, grouping non-empty lines into tables at blank
 * lines. It then either stacks the rows of all tables into rows (cwa) or parses every cell as a
 * short into data3d, with data pointing at the first table. Each load starts with release, so no
 * field of a former file survives a new load, even a failed one. readTable and getStrings read
 * only the cwa rows.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the data files of /Data/script/, all UTF-8 text: "2d" holds one table row per line of
 * comma-separated numbers; "3d" holds 2d tables separated by an empty line; "cwa" holds one row
 * per line of TAB-separated texts.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;
    public short[][] data;
    public short[][][] data3d;
    private String[][] rows;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * A false return leaves all three fields null. Cells are parsed after the try, so a
     * non-numeric cell ends this method with a NumberFormatException.
     */
    public boolean load(String path, String ext) {
        release();
        String text;
        try {
            InputStream is = getClass().getResourceAsStream(path + "." + ext);
            if (is == null) {
                return false;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read gives -1 at end of stream; the loop also stops on 0.
            for (int n; (n = is.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            GameUtils.logError(e, path);
            return false;
        }
        boolean cwa = ext.equals("cwa");
        Vector tables = new Vector();
        Vector table = new Vector();
        String[] lines = split(text, '\n');
        // The loop runs one step past the last line with an empty line, so the final table is
        // stored even without a trailing blank line; e.g. lines "1,2", "", "3" give two tables,
        // {1,2} and {3}.
        for (int i = 0; i <= lines.length; i++) {
            // Carriage returns become spaces and are trimmed away, so CRLF and LF files split
            // alike. A whitespace-only line counts as empty and ends a table. Trim also strips
            // outer tabs, dropping empty first or last fields of a cwa line.
            String line = i < lines.length ? lines[i].replace('\r', ' ').trim() : "";
            if (line.length() > 0) {
                table.addElement(split(line, cwa ? '\t' : ','));
            } else if (table.size() > 0) {
                tables.addElement(table);
                table = new Vector();
            }
        }
        // For cwa the table breaks are ignored: the rows of all tables are concatenated in file
        // order, and data and data3d stay null.
        if (cwa) {
            rows = new String[0][];
            for (int t = 0; t < tables.size(); t++) {
                Vector v = (Vector) tables.elementAt(t);
                String[][] more = new String[rows.length + v.size()][];
                System.arraycopy(rows, 0, more, 0, rows.length);
                for (int r = 0; r < v.size(); r++) {
                    more[rows.length + r] = (String[]) v.elementAt(r);
                }
                rows = more;
            }
            return true;
        }
        data3d = new short[tables.size()][][];
        for (int t = 0; t < data3d.length; t++) {
            Vector v = (Vector) tables.elementAt(t);
            data3d[t] = new short[v.size()][];
            for (int r = 0; r < v.size(); r++) {
                String[] cells = (String[]) v.elementAt(r);
                data3d[t][r] = new short[cells.length];
                for (int c = 0; c < cells.length; c++) {
                    // Cells are trimmed again because split keeps spaces around commas; the int is
                    // cast to short, so values outside -32768..32767 wrap.
                    data3d[t][r][c] = (short) Integer.parseInt(cells[c].trim());
                }
            }
        }
        // A 2d file is read through data and a 3d file through data3d[t]; a file with no non-empty
        // lines gives an empty data.
        data = data3d.length > 0 ? data3d[0] : new short[0][];
        return true;
    }

    /** The cwa rows, each an array of its fields. */
    public Object[][] readTable() {
        return rows;
    }

    /** The cwa columns: [j][i] is field j of row i ("" where a row is shorter). */
    public String[][] getStrings() {
        int width = 0;
        for (int i = 0; i < rows.length; i++) {
            width = Math.max(width, rows[i].length);
        }
        String[][] columns = new String[width][rows.length];
        for (int j = 0; j < width; j++) {
            for (int i = 0; i < rows.length; i++) {
                // Short rows are padded: rows {"a","b"} and {"c"} give columns {"a","c"} and
                // {"b",""}.
                columns[j][i] = j < rows[i].length ? rows[i][j] : "";
            }
        }
        return columns;
    }

    public void release() {
        data = null;
        data3d = null;
        rows = null;
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Empty parts are kept: "a,,b" gives "a", "", "b", and a trailing separator gives a
        // trailing "".
        for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
