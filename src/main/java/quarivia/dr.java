/*
 * Holds the engine state that upload threads share, hands out one instance through o(), and
 * supplies helpers: timestamps, system properties, level-first logging to standard error,
 * notification lines on standard output, path and extension edits, waiting for a file to settle,
 * deletion and HTTPS setup.
 */
package quarivia;

import java.io.File;

/**
 * The engine that owns each HttpUploadThread: its settings, state, log and notifications, with the members that
 * the upload thread uses. byte__5 is a stand-in (see there).
 */
public class dr {

    static class Settings {
        long asynccfgsave = 0;
    }

    private static dr instance = null;

    long FV = 0;
    int lw = 0;
    String wu = "";
    Settings fc = new Settings();
    String gT = "";
    String sK = "";
    String MF = "";
    int EE = 3;
    boolean sQ = false;
    static boolean oa = false;
    int Gw = 0;
    String vX = "";
    int nw = 0;
    static int RN = 0;

    /**
     * Creation is lazy and synchronized, so concurrent first callers still share one instance.
     */
    public static synchronized dr o() {
        if (instance == null) {
            instance = new dr();
        }
        return instance;
    }

    static long c1() {
        return System.currentTimeMillis();
    }

    static boolean C(String name, String value) {
        try {
            System.setProperty(name, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static String X(int value) {
        return Integer.toString(value);
    }

    static String for__2(long value) {
        return Long.toString(value);
    }

    /**
     * A fresh SimpleDateFormat is made per call because that class is not thread-safe.
     */
    static String aq() {
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
    }

    static String c5() {
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    }

    static String cW() {
        return new java.text.SimpleDateFormat("HHmmss").format(new java.util.Date());
    }

    static void a(String text) {
        System.err.println("ERROR, " + text);
    }

    /**
     * A null throwable adds nothing; otherwise its message follows a colon.
     */
    void a(int level, String text, Throwable t) {
        if__9(level, "ERROR, " + text + (t == null ? "" : ": " + t.getMessage()));
    }

    void do__10(int level, String text, Throwable t) {
        if__9(level, "WARNING, " + text + (t == null ? "" : ": " + t.getMessage()));
    }

    void if__9(int level, String text) {
        System.err.println(level + " " + text);
    }

    void bs(String notification) {
        System.out.println(notification);
    }

    /**
     * Commas become semicolons so the text fits inside one comma-separated line, e.g. "up,load"
     * gives "up;load"; null gives "".
     */
    String void_(String text) {
        return text == null ? "" : text.replace(",", ";");
    }

    void av(String name) {
        if__9(5, "EVENT, thread started: " + name);
    }

    void aT(String mark) {
        if__9(6, "mark " + mark);
    }

    /**
     * Keeps what follows the later of the last slash or backslash; with neither, -1 + 1 = 0 keeps
     * the whole path. Unlike bD, both separators count on every platform.
     */
    String ao(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    String bD(String path) {
        return new File(path).getName();
    }

    String new__9(String text, String find, String with) {
        return text.replace(find, with);
    }

    /**
     * With sep absent the text comes back whole; "a.b.c" with "." gives "a" if first, else "a.b".
     */
    String case__8(String text, String sep, boolean first) {
        int pos = first ? text.indexOf(sep) : text.lastIndexOf(sep);
        return pos < 0 ? text : text.substring(0, pos);
    }

    /**
     * A dot counts only after the last separator: "a.wav" gives "a.mp3", but "dir.x/file" (dot 3,
     * slash 5) gives "dir.x/file.mp3".
     */
    String V(String path, String ext) {
        int dot = path.lastIndexOf('.');
        if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }

    long a1(String path) {
        return new File(path).length();
    }

    /**
     * Returns once the file exists and two readings 100 ms apart match, or after maxMs; a missing
     * file reads -1, which never matches, and errors end the wait as a level-4 warning.
     */
    void new__7(String path, int maxMs) {
        try {
            File file = new File(path);
            long last = -1;
            long end = c1() + maxMs;
            while (c1() < end) {
                long size = file.exists() ? file.length() : -1;
                if (size >= 0 && size == last) {
                    return;
                }
                last = size;
                Thread.sleep(100);
            }
        } catch (Throwable t) {
            do__10(4, "wait for file " + path, t);
        }
    }

    /**
     * Missing files are skipped; failures are only logged at level 4, never thrown.
     */
    void aS(String path) {
        try {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                if__9(4, "WARNING, cannot delete file " + path);
            }
        } catch (Throwable t) {
            do__10(4, "delete file " + path, t);
        }
    }

    void a8() {
        try {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(javax.net.ssl.SSLContext.getDefault().getSocketFactory());
        } catch (Throwable t) {
            a(3, "https init", t);
        }
    }

    // Stand-in: the code's hidden-string lookup is not decoded here; it hands back no text.
    String byte__5(int id) {
        return "";
    }

    String v(String text) {
        return text == null ? "" : text;
    }
}
