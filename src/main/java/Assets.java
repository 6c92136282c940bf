import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Reads the game's resources from the JAR root (bytes, text, '='-separated tables, images) and
 * keeps the save record, saveData, in a RecordStore.
 */
public class Assets
{

    static Assets loader;
    static boolean loadFlag;
    static byte saveData[];
    static boolean saveDirty;
    // At 1 or more playSound may queue effect tracks.
    static int progress = 1;
    static final String STORE_NAME = "save";
    static final int SAVE_SIZE = 396;

    // Byte sizes already probed, by name with its leading '/'.
    private Hashtable sizes = new Hashtable();

    /**
     * Creates the loader once, and reads the save record when there is none yet or loadFlag asks
     * for a fresh read. A missing record leaves zeros.
     */
    static void load()
    {
        if(loader == null)
            loader = new Assets();
        if(saveData == null || loadFlag)
        {
            saveData = new byte[SAVE_SIZE];
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(STORE_NAME, true);
                if(store.getNumRecords() > 0)
                {
                    byte stored[] = store.getRecord(1);
                    System.arraycopy(stored, 0, saveData, 0, Math.min(stored.length, SAVE_SIZE));
                }
            }
            catch(Exception _ex) { }
            close(store);
            loadFlag = false;
        }
    }

    /**
     * Writes saveData as record 1 of the store when saveDirty is set, and clears the flag.
     */
    static void writeSave()
    {
        if(!saveDirty || saveData == null)
            return;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if(store.getNumRecords() > 0)
                store.setRecord(1, saveData, 0, saveData.length);
            else
                store.addRecord(saveData, 0, saveData.length);
            saveDirty = false;
        }
        catch(Exception _ex) { }
        close(store);
    }

    private static void close(RecordStore store)
    {
        try
        {
            if(store != null)
                store.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    static void release()
    {
        saveDirty = true;
        writeSave();
        loader = null;
    }

    private static String path(String name)
    {
        return name.startsWith("/") ? name : "/" + name;
    }

    /**
     * Decodes a PNG from the JAR root; null when it is missing, undecodable or too large.
     */
    static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(path(name));
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    /**
     * Nearest-neighbour resize that keeps alpha; the image itself when it already has that size.
     */
    static Image scaleImage(Image image, int w, int h)
    {
        if(image == null || image.getWidth() == w && image.getHeight() == h)
            return image;
        int srcW = image.getWidth();
        int srcH = image.getHeight();
        int src[] = new int[srcW * srcH];
        image.getRGB(src, 0, srcW, 0, 0, srcW, srcH);
        int dst[] = new int[w * h];
        for(int y = 0; y < h; y++)
        {
            int row = (y * srcH / h) * srcW;
            for(int x = 0; x < w; x++)
                dst[y * w + x] = src[row + x * srcW / w];
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /**
     * Draws a label clipped to its box and restores the clip.
     */
    static void drawLabel(Graphics g, TextFont f, String s, int boxX, int boxY, int boxW, int boxH, boolean selected, int textX, int textY, int anchor)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(boxX, boxY, boxW, boxH);
        f.drawString(g, s, textX, textY, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The whole file (len -1) or its first len bytes; null when the file is missing.
     */
    byte[] readBytes(String name, int len)
    {
        InputStream in = getClass().getResourceAsStream(path(name));
        if(in == null)
            return null;
        try
        {
            // One pass over the stream; the file is not read again to learn its size.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            byte data[] = out.toByteArray();
            if(len < 0)
                return data;
            byte head[] = new byte[len];
            System.arraycopy(data, 0, head, 0, Math.min(len, data.length));
            return head;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * The whole file as UTF-8; "" when it is missing.
     */
    String readText(String name)
    {
        byte data[] = readBytes(name, -1);
        if(data == null)
            return "";
        try
        {
            return new String(data, "UTF-8");
        }
        catch(Exception _ex)
        {
            return "";
        }
    }

    /**
     * Parses a text table by the rules of GameCanvas.parseRecords, keeping every field: records
     * end at '\r' and the character after it is skipped, fields are split by '=' and empty ones
     * dropped, '#' becomes '\r'. At most 170 records; a record past 50 fields goes on in the next.
     */
    String[][] readTable(String name)
    {
        String text = readText(name);
        Vector rows = new Vector();
        StringBuffer val = new StringBuffer();
        int pos = 0;
        do
        {
            Vector fields = new Vector();
            while(pos < text.length() && fields.size() < 50)
            {
                char c = text.charAt(pos++);
                if(c == '\r' || c == '=')
                {
                    if(val.length() > 0)
                        fields.addElement(val.toString());
                    val.setLength(0);
                    if(c == '\r')
                    {
                        pos++;
                        break;
                    }
                }
                else
                    val.append(c == '#' ? '\r' : c);
            }
            if(pos >= text.length() && val.length() > 0)
            {
                fields.addElement(val.toString());
                val.setLength(0);
            }
            String record[] = new String[fields.size()];
            fields.copyInto(record);
            rows.addElement(record);
        } while(pos < text.length() && rows.size() < 170);
        String table[][] = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * Word-wraps s to lines no wider than maxW; '\r', '\n' and CR LF each force one break.
     */
    String[] wrapText(String s, TextFont f, int maxW, boolean flag)
    {
        Vector lines = new Vector();
        int start = 0;
        int len = s.length();
        while(start <= len)
        {
            int end = start;
            while(end < len && s.charAt(end) != '\r' && s.charAt(end) != '\n')
                end++;
            wrapParagraph(s.substring(start, end), f, maxW, lines);
            if(end < len - 1 && s.charAt(end) == '\r' && s.charAt(end + 1) == '\n')
                end++;
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, TextFont f, int maxW, Vector lines)
    {
        String line = "";
        int pos = 0;
        while(pos < text.length())
        {
            int next = text.indexOf(' ', pos);
            if(next < 0)
                next = text.length();
            String word = text.substring(pos, next);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(f.stringWidth(joined) <= maxW)
                line = joined;
            else
            {
                if(line.length() > 0)
                    lines.addElement(line);
                // A word wider than the line is cut where it no longer fits.
                while(word.length() > 1 && f.stringWidth(word) > maxW)
                {
                    int cut = word.length() - 1;
                    while(cut > 1 && f.stringWidth(word.substring(0, cut)) > maxW)
                        cut--;
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            pos = next + 1;
        }
        lines.addElement(line);
    }

    /**
     * Byte size of a resource, 0 when it is missing; sizes are cached by name.
     */
    int resourceSize(String name)
    {
        String key = path(name);
        Integer cached = (Integer)sizes.get(key);
        if(cached != null)
            return cached.intValue();
        int size = 0;
        try
        {
            InputStream in = getClass().getResourceAsStream(key);
            if(in != null)
            {
                byte buffer[] = new byte[1024];
                int n;
                while((n = in.read(buffer)) > 0)
                    size += n;
                in.close();
            }
        }
        catch(Exception _ex) { }
        sizes.put(key, new Integer(size));
        return size;
    }
}
