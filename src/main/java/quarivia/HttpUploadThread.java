/*
 * Uploads one local file as a multipart/form-data request body over HTTP or HTTPS on its own
 * thread. The constructors record the file, the target and any call details. Unless forced, and
 * when owner.lw > 0, they also append "fileName,filePath," to owner.wu. run() resolves and fills
 * in the URL and file name, picks a TLS version and a MIME type, and opens the connection in up to
 * five attempts that change the TLS version, the scheme and then the path. It then streams the
 * file and reads the response code. On success it stores the working TLS version in the static
 * preferredTls for later threads and removes the queue entry. At the end it deletes the local
 * file, queues it again, or keeps it, depending on fromCfg, cfgMode, ok, forced and owner.lw.
 */
package quarivia;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpUploadThread extends Thread {

    /**
     * Receives every log, status and queue update in this class; null until a constructor assigns
     * it.
     */
    dr owner = null;
    /**
     * Path the bytes are read from; if it is empty when run() starts, fileName is used in its
     * place.
     */
    String filePath = "";
    /**
     * Name sent in the X-filename header and the part's filename attribute; run() rewrites it
     * through owner.ao and placeholder substitution before use.
     */
    String fileName = "";
    /**
     * Only the value 2, together with fromCfg, lets run() delete the local file afterwards; the
     * default 3 keeps it.
     */
    int cfgMode = 3;
    /**
     * When true, an empty url falls back to owner.sK and then owner.MF, and the local file may be
     * deleted after the run.
     */
    boolean fromCfg = false;
    /**
     * Only the first constructor sets this; when true, no queue entry is added and a failed upload
     * is not queued again.
     */
    boolean forced = false;
    /**
     * Explicit target; empty means the configured URL is used, and only when fromCfg is true.
     */
    String url = "";
    /**
     * These four values replace the CALLID, USER, CALLER and CALLED placeholders and fill the
     * matching X- headers; an empty value leaves its placeholder text unchanged.
     */
    String callId = "";
    String user = "";
    String caller = "";
    String called = "";

    /**
     * Static and shared by every instance: set after a successful upload, then taken first by
     * later runs, and while non-empty it disables the TLS retry step.
     */
    static String preferredTls = "";
    /**
     * Static current TLS version, passed with "https.protocols" to dr.C before the first attempt
     * and on each TLS retry.
     */
    static String tlsVersion = "";

    /**
     * Config-driven upload: fromCfg is true, so an empty url later falls back to the configured
     * one.
     */
    public HttpUploadThread(String filePath, String fileName, dr owner, int cfgMode, boolean forced) {
        try {
            this.owner = owner;
            this.setName("HTTPUp");

            this.fromCfg = true;
            this.forced = forced;
            this.filePath = filePath;
            this.fileName = fileName;
            this.cfgMode = cfgMode;

            this.owner.FV = dr.c1();

            // The entry format "fileName,filePath," is the same string run() captures as queued,
            // so it can remove the entry after success or avoid adding it twice after a failure.
            if (owner.lw > 0 && (!this.forced)) {
                this.owner.wu += this.fileName + "," + this.filePath + ",";
                this.owner.fc.asynccfgsave = dr.c1();
            }

        } catch (Throwable t) {
            // Failures are logged through owner.a instead of thrown, so the thread object is still
            // returned to the caller.
            this.owner.a(2, "HTTPFileUpload ctor", t);
        }
    }

    /**
     * Call-recording variant: it stores the call details used for placeholders and headers. forced
     * is left false here, so queuing depends only on owner.lw.
     */
    public HttpUploadThread(String filePath, String fileName, dr owner, int cfgMode, String callid, String user, String caller, String called) {
        try {
            this.owner = owner;
            this.setName("HTTPU4p");
            this.fromCfg = true;
            this.filePath = filePath;
            this.fileName = fileName;
            this.cfgMode = cfgMode;

            this.callId = callid;
            this.user = user;
            this.caller = caller;
            this.called = called;

            this.owner.FV = dr.c1();

            // forced here is the field, which this constructor never sets, so the check reduces to
            // owner.lw > 0.
            if (owner.lw > 0 && (!forced)) {
                this.owner.wu += this.fileName + "," + this.filePath + ",";
                this.owner.fc.asynccfgsave = dr.c1();
            }

        } catch (Throwable t) {
            this.owner.a(2, "HTTPFileUpload ctor", t);
        }
    }

    /**
     * Explicit-URL variant: fromCfg is false, so run() never falls back to a configured URL and
     * never deletes the local file; a failed run can still be queued again.
     */
    public HttpUploadThread(String url, String filePath, String fileName, dr owner) {
        try {
            this.owner = owner;
            this.setName("HTTPUp2");

            this.fromCfg = false;
            this.url = url;
            this.filePath = filePath;
            this.fileName = fileName;

            this.owner.FV = dr.c1();

            if (owner.lw > 0 && (!this.forced)) {
                this.owner.wu += this.fileName + "," + this.filePath + ",";
                this.owner.fc.asynccfgsave = dr.c1();
            }

        } catch (Throwable t) {
            this.owner.a(2, "HTTPUpload ctor2", t);
        }
    }

    /**
     * Takes the owner from dr.o(); cfgMode stays 3, so the local file is never deleted after the
     * run.
     */
    public HttpUploadThread(String filePath, String fileName) {
        try {
            this.owner = dr.o();
            this.setName("HTTPUp2");

            this.fromCfg = true;
            this.filePath = filePath;
            this.fileName = fileName;

            this.owner.FV = dr.c1();

            if (owner.lw > 0 && (!this.forced)) {
                this.owner.wu += this.fileName + "," + this.filePath + ",";
                this.owner.fc.asynccfgsave = dr.c1();
            }

        } catch (Throwable t) {
            // The field may still be null here if dr.o() failed or gave null, and then the error
            // is not logged.
            if (owner != null) {
                this.owner.a(2, "HTTPUpload ctor3", t);
            }
        }
    }

    @Override
    public void run() {

        try {
            boolean ok = false;
            String queued = this.fileName + "," + this.filePath + ","; // The pending entry as the constructor added it.
            try {
                owner.av("HTTPFileUpload");
                int stage = 1;
                // If both path and name are empty, run() returns here, before any network work,
                // cleanup or queue handling.
                if (this.filePath.length() < 1) {
                    this.filePath = this.fileName;
                }
                if (this.filePath.length() < 1) {
                    return;
                }
                owner.aT("http9");

                // Order of preference: an earlier successful version, then owner.gT, then the
                // current static value, and TLSv1.2 only if all are empty. For example, on a first
                // run with preferredTls and owner.gT both empty, TLSv1.2 is chosen.
                if (preferredTls.length() > 0) {
                    tlsVersion = preferredTls;
                } else if (owner.gT.length() > 0) {
                    tlsVersion = owner.gT;
                } else if (tlsVersion.length() < 1) {
                    tlsVersion = "TLSv1.2";
                }
                dr.C("https.protocols", tlsVersion);

                java.net.URLConnection conn = null;
                java.io.OutputStream output = null;
                java.io.PrintWriter writer = null;
                java.io.BufferedInputStream fileinputstream = null;
                String charset = "UTF-8";
                // Literal text sent as the value of the form field named "param".
                String param = "filename";
                String boundary = Long.toHexString(System.currentTimeMillis()); // Time based, unique enough per upload.
                String CRLF = "\r\n"; // Line separator required by multipart/form-data.

                stage = 2;
                int responseCode = 200;
                // tlsRetry and httpRetry mark that an earlier retry step changed the TLS version
                // or the scheme, so step 3 can reverse those changes. modenr is the index of the
                // next retry step.
                int tlsRetry = 0;
                int httpRetry = 0;
                int modenr = 0;
                String url1 = "";
                try {
                    stage = 3;
                    // Resolution order: the explicit url first, then owner.sK and owner.MF, but
                    // only for config-driven uploads.
                    url1 = this.url;
                    if (url1.length() < 1 && this.fromCfg) {
                        url1 = owner.sK;
                    }
                    if (url1.length() < 1 && this.fromCfg) {
                        url1 = owner.MF;
                    }

                    // A given name is passed through owner.ao; otherwise the path is. If the
                    // result is still empty, owner.bD of the path supplies the name.
                    if (this.fileName.length() < 1) {
                        this.fileName = owner.ao(this.filePath);
                    } else {
                        this.fileName = owner.ao(this.fileName);
                    }
                    if (this.fileName.length() < 1) {
                        this.fileName = owner.bD(this.filePath);
                    }

                    stage = 4;

                    int pos1 = url1.indexOf("FILENAME");
                    int len1 = "FILENAME".length();
                    if (pos1 < 0) {
                        pos1 = url1.indexOf("THEFILE");
                        len1 = "THEFILE".length();
                    }
                    if (pos1 >= 0) {
                        stage = 5;
                        url1 = url1.substring(0, pos1) + this.fileName + url1.substring(pos1 + len1);
                    }
                    // DATETIME and DATE_TIME must be replaced before DATE and TIME, because those
                    // tokens are substrings of them. If DATE went first, "DATETIME" would turn
                    // into the date followed by a literal "TIME".
                    if (url1.indexOf("DATETIME") >= 0) {
                        url1 = owner.new__9(url1, "DATETIME", owner.aq());
                    }
                    if (url1.indexOf("DATE_TIME") >= 0) {
                        url1 = owner.new__9(url1, "DATE_TIME", owner.aq());
                    }
                    if (url1.indexOf("DATE") >= 0) {
                        url1 = owner.new__9(url1, "DATE", owner.c5());
                    }
                    if (url1.indexOf("TIME") >= 0) {
                        url1 = owner.new__9(url1, "TIME", owner.cW());
                    }
                    if (url1.indexOf("SERVER") >= 0) {
                        url1 = owner.new__9(url1, "SERVER", owner.v(owner.byte__5(5343)));
                    }
                    if (url1.indexOf("DATE") >= 0) {
                        url1 = owner.new__9(url1, "DATE", owner.aq());
                    }

                    // The call values are inserted after the date and time tokens, so text such as
                    // "DATE" inside a caller value is not substituted again.
                    if (this.callId.length() > 0 && url1.indexOf("CALLID") >= 0) {
                        url1 = owner.new__9(url1, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && url1.indexOf("USER") >= 0) {
                        url1 = owner.new__9(url1, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && url1.indexOf("CALLER") >= 0) {
                        url1 = owner.new__9(url1, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && url1.indexOf("CALLED") >= 0) {
                        url1 = owner.new__9(url1, "CALLED", this.called);
                    }

                    // The shared counter is incremented under a lock on dr.class so concurrent
                    // uploads get distinct numbers; it advances on every run, even when the name
                    // has no COUNTER token.
                    int counter;
                    synchronized (dr.class) {
                        counter = ++dr.RN;
                    }
                    // The file name gets the same tokens as the URL, plus COUNTER, in the same
                    // order for the same substring reason.
                    if (this.fileName.indexOf("COUNTER") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "COUNTER", dr.X(counter));
                    }
                    if (this.fileName.indexOf("DATETIME") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "DATETIME", dr.aq());
                    }
                    if (this.fileName.indexOf("DATE_TIME") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "DATE_TIME", dr.aq());
                    }
                    if (this.fileName.indexOf("DATE") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "DATE", dr.c5());
                    }
                    if (this.fileName.indexOf("TIME") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "TIME", dr.cW());
                    }
                    if (this.fileName.indexOf("SERVER") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "SERVER", owner.v(owner.byte__5(5343)));
                    }
                    if (this.fileName.indexOf("DATE") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "DATE", dr.aq());
                    }

                    if (this.callId.length() > 0 && this.fileName.indexOf("CALLID") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "CALLID", this.callId);
                    }
                    if (this.user.length() > 0 && this.fileName.indexOf("USER") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "USER", this.user);
                    }
                    if (this.caller.length() > 0 && this.fileName.indexOf("CALLER") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "CALLER", this.caller);
                    }
                    if (this.called.length() > 0 && this.fileName.indexOf("CALLED") >= 0) {
                        this.fileName = owner.new__9(this.fileName, "CALLED", this.called);
                    }

                    // Backslashes become slashes and quote characters become underscores before
                    // the URL is logged or parsed.
                    if (url1.contains("\\")) {
                        url1 = owner.new__9(url1, "\\", "/");
                    }
                    if (url1.contains("'")) {
                        url1 = owner.new__9(url1, "'", "_");
                    }
                    if (url1.contains("\"")) {
                        url1 = owner.new__9(url1, "\"", "_");
                    }

                    owner.if__9(owner.EE, "EVENT, http upload to: " + url1 + " from file: " + this.filePath + " (" + this.fileName + ")");

                    stage = 6;
                    // The prefix check matches only all-lowercase or all-uppercase "https" at
                    // position 0.
                    if (url1.indexOf("https") == 0 || url1.indexOf("HTTPS") == 0) {
                        owner.a8();
                    }

                    File file1 = new File(filePath);
                    String mimeType = "";

                    // indexOf > 0 matches the extension anywhere after the first character, so
                    // "x.wav.tmp" still gives audio/x-wav, while a name that starts with ".wav"
                    // does not match.
                    if (this.fileName.indexOf(".wav") > 0) {
                        mimeType = "audio/x-wav";
                    } else if (this.fileName.indexOf(".mp3") > 0) {
                        mimeType = "audio/mpeg";
                    } else if (this.fileName.indexOf(".gsm") > 0) {
                        mimeType = "audio/x-gsm";
                    } else if (this.fileName.indexOf(".ogg") > 0) {
                        mimeType = "audio/ogg";
                    }
                    if (mimeType.length() < 1) {
                        try {
                            // guessContentTypeFromName can return null for unknown extensions;
                            // that case, and any exception, falls through to
                            // application/octet-stream.
                            mimeType = URLConnection.guessContentTypeFromName(file1.getName());
                        } catch (Throwable t) {
                        }
                    }

                    if (mimeType == null || mimeType.length() < 1) {
                        mimeType = "application/octet-stream";
                    }

                    owner.new__7(this.filePath, 40000);

                    stage = 64310;

                    // Each retry changes one more thing: TLS version, then http instead of https, then a simplified path.
                    for (int vi = 0; vi <= 4; vi++) {
                        // stage records progress and is included in error logs; each attempt first
                        // closes the stream of a failed earlier attempt and drops its connection.
                        try {
                            stage = 64311;
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Throwable t1) {
                                }
                                output = null;
                            }
                            if (conn != null) {
                                conn = null;
                            }

                            stage = 64000;
                            // Attempt 0 uses the URL unchanged. Each later attempt runs the step
                            // chosen by modenr, and modenr always advances afterwards. The steps
                            // are: 0 switches TLS, 1 is skipped, 2 changes https to http, and 3
                            // simplifies the path. Trace for an https URL with TLSv1.2 and no
                            // preferredTls: attempt 1 switches to TLS, attempt 2 uses http, and
                            // attempt 3 cleans the path. modenr then reaches 4, so a fourth
                            // failure is rethrown.
                            if (vi > 0) {
                                if (modenr == 0) {
                                    if (preferredTls.length() < 1) {
                                        stage = 64001;
                                        String oldversion = tlsVersion;
                                        // Toggle: empty, TLS, TLSv1.1 or TLSv1.0 become TLSv1.2,
                                        // and any other value, such as TLSv1.2, becomes TLS. If
                                        // dr.C returns false, the step is abandoned and the same
                                        // attempt moves on to the scheme step.
                                        if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS")
                                                || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                            tlsVersion = "TLSv1.2";
                                        } else {
                                            tlsVersion = "TLS";
                                        }
                                        if (dr.C("https.protocols", tlsVersion)) {
                                            owner.if__9(5, "EVENT, retry with TLS version: " + tlsVersion + " (old was: " + oldversion + ")");
                                            tlsRetry = 1;
                                        } else {
                                            modenr++;
                                        }
                                    } else {
                                        modenr++;
                                    }
                                }

                                if (modenr == 1) {
                                    modenr++;
                                }
                                if (modenr == 2) {
                                    stage = 64002;
                                    if (url1.indexOf("https") == 0) {
                                        stage = 64003;
                                        url1 = "http" + url1.substring(5);
                                        httpRetry = 1;
                                        owner.if__9(5, "EVENT, retry with http instead of https: " + url1);
                                    } else {
                                        modenr++;
                                    }
                                }
                                if (modenr == 3) {
                                    stage = 64004;
                                    // This step acts only when the URL has one of these characters
                                    // or ends in an audio extension; otherwise the attempt repeats
                                    // with the URL unchanged.
                                    if (url1.contains("?") || url1.contains("|") || url1.contains("{") || url1.contains("}")
                                            || url1.contains("<") || url1.contains(">") || url1.contains("^")
                                            || url1.contains("'") || url1.contains("\"") || url1.contains("\\")
                                            || url1.contains("[") || url1.contains("]") || url1.endsWith(".wav")
                                            || url1.endsWith(".mp3") || url1.endsWith(".gsm") || url1.endsWith(".ogg")) {
                                        stage = 64005;
                                        // It restores https if step 2 removed it, and it flips the
                                        // TLS version once more. For TLSv1.2 this gives back the
                                        // original, since TLSv1.2 becomes TLS and then TLSv1.2
                                        // again.
                                        if (httpRetry != 0) {
                                            url1 = "https" + url1.substring(4);
                                        }
                                        if (tlsRetry != 0) {
                                            if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS")
                                                    || tlsVersion.equalsIgnoreCase("TLSv1.1") || tlsVersion.equalsIgnoreCase("TLSv1.0")) {
                                                tlsVersion = "TLSv1.2";
                                            } else {
                                                tlsVersion = "TLS";
                                            }
                                            dr.C("https.protocols", tlsVersion);
                                        }
                                        if (url1.contains("?")) {
                                            url1 = owner.case__8(url1, "?", true);
                                        }
                                        if (url1.contains("\\")) {
                                            url1 = owner.new__9(url1, "\\", "/");
                                        }
                                        if (url1.contains("[")) {
                                            url1 = owner.new__9(url1, "[", "_");
                                        }
                                        if (url1.contains("]")) {
                                            url1 = owner.new__9(url1, "]", "_");
                                        }
                                        if (url1.contains("|")) {
                                            url1 = owner.new__9(url1, "|", "_");
                                        }
                                        if (url1.contains("{")) {
                                            url1 = owner.new__9(url1, "{", "_");
                                        }
                                        if (url1.contains("}")) {
                                            url1 = owner.new__9(url1, "}", "_");
                                        }
                                        if (url1.contains("<")) {
                                            url1 = owner.new__9(url1, "<", "_");
                                        }
                                        if (url1.contains(">")) {
                                            url1 = owner.new__9(url1, ">", "_");
                                        }
                                        if (url1.contains("'")) {
                                            url1 = owner.new__9(url1, "'", "_");
                                        }
                                        if (url1.contains("\"")) {
                                            url1 = owner.new__9(url1, "\"", "_");
                                        }
                                        if (url1.contains("^")) {
                                            url1 = owner.new__9(url1, "^", "_");
                                        }
                                        if (url1.endsWith(".wav") || url1.endsWith(".mp3") || url1.endsWith(".gsm") || url1.endsWith(".ogg")) {
                                            int pos0 = url1.lastIndexOf("/");
                                            if (pos0 > 9) {
                                                url1 = url1.substring(0, pos0);
                                            }
                                        }

                                        owner.if__9(5, "EVENT, retry with changed http path: " + url1);

                                    }
                                }
                                modenr++;
                                stage = 64006;
                            }

                            stage = 65000;
                            // A malformed URL throws here and counts as a failed attempt, like a
                            // connection failure.
                            java.net.URL url = new java.net.URL(url1);
                            conn = url.openConnection();
                            stage = 65001;
                            // With output enabled, HttpURLConnection sends the body as a POST.
                            conn.setDoOutput(true);

                            stage = 65002;
                            // The timeouts apply to each attempt separately: 10 s to connect and
                            // 20 s for each read.
                            conn.setConnectTimeout(10000);
                            conn.setAllowUserInteraction(false);
                            conn.setReadTimeout(20000);

                            // Headers that were never set by a constructor are sent with empty
                            // values.
                            conn.setRequestProperty("X-type", "fileupload");
                            conn.setRequestProperty("X-filename", this.fileName);
                            conn.setRequestProperty("X-user", this.user);
                            conn.setRequestProperty("X-caller", this.caller);
                            conn.setRequestProperty("X-called", this.called);
                            conn.setRequestProperty("X-callid", this.callId);
                            conn.setRequestProperty("X-server", owner.v(owner.byte__5(5343)));

                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                            // The upload mode must be set before the connection opens.
                            try {
                                // Modes chosen by owner.Gw: 2 always uses fixed-length streaming,
                                // and 1 uses it only above 5 MiB; 3 uses chunked streaming only
                                // from 5 MiB up, and 4 always does. Any other value sets neither
                                // mode, and HttpURLConnection then buffers the whole body in
                                // memory before sending it.
                                if ((owner.Gw != 0) && (owner.Gw < 3)) {
                                    long clenlong = owner.a1(this.filePath);
                                    int clen = 0;

                                    // Only positive sizes below Integer.MAX_VALUE - 1 are used;
                                    // otherwise a warning is logged and no fixed length is set.
                                    if (clenlong > 0 && clenlong < Integer.MAX_VALUE - 1) {
                                        clen = (int) clenlong;
                                        if (owner.Gw == 2 || clen > 5 * 1024 * 1024) {
                                            owner.if__9(5, "EVENT, http set precalculated content length " + dr.for__2(clenlong));
                                            // The body is the file and the multipart text written around it below.
                                            ((HttpURLConnection) conn).setFixedLengthStreamingMode(clenlong + ("--" + boundary + CRLF
                                                    + "Content-Disposition: form-data; name=\"param\"" + CRLF
                                                    + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + param + CRLF
                                                    + "--" + boundary + CRLF
                                                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + this.fileName + "\"" + CRLF
                                                    + "Content-Type: " + mimeType + CRLF + "Content-Transfer-Encoding: binary" + CRLF + CRLF
                                                    + CRLF + "--" + boundary + "--" + CRLF).getBytes(charset).length);
                                        }
                                    } else {
                                        owner.if__9(5, "EVENT, http (warn) content length was not preset " + dr.for__2(clenlong));
                                    }
                                } else {
                                    if (owner.Gw == 3 || owner.Gw == 4) {

                                        int chunksize = 1024 * 1024;

                                        // For mode 4 the size is never read, and -2 appears only
                                        // in the log line.
                                        long clenlong = -2;
                                        boolean pset = true;
                                        if (owner.Gw == 3) {
                                            clenlong = owner.a1(this.filePath);
                                            if (clenlong < 5 * 1024 * 1024) {
                                                pset = false;
                                            }
                                        }

                                        if (pset) {
                                            owner.if__9(5, "EVENT, http set chuned streaming " + dr.for__2(clenlong));
                                            ((HttpURLConnection) conn).setChunkedStreamingMode(chunksize);
                                        } else {
                                            owner.if__9(5, "EVENT, http (warn) not set chuned streaming " + dr.for__2(clenlong));
                                        }

                                    }
                                }
                            } catch (Throwable t) {
                                // A failure while setting the mode is logged, and the attempt
                                // continues with default streaming.
                                owner.do__10(5, "http apply httpuploadmode", t);
                            }

                            stage = 65003;
                            // The connection is actually made here, so DNS, TLS and
                            // refused-connection errors appear at this point and drive the
                            // retries; break leaves the loop holding an open stream.
                            output = conn.getOutputStream();
                            break;
                        } catch (Throwable t) {
                            owner.do__10(5, "upload error cannot open url oop: "
                                    + dr.X(stage) + " at trycount: " + dr.X(vi) + " url: " + url1 + " short: " + this.fileName, t);
                            // Retrying continues only while vi < 4, modenr < 4, dr.oa is false and
                            // owner.sQ is false; otherwise the error goes to the outer catch and
                            // no body is written.
                            if (vi < 4 && modenr < 4 && (!dr.oa) && (!owner.sQ)) {
                                continue;
                            } else {
                                throw t;
                            }
                        }
                    }

                    stage = 6003;

                    writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(output, charset), true); // true = autoFlush, important!

                    stage = 6004;

                    // Send normal param.
                    writer.append("--" + boundary).append(CRLF);
                    // First part: a plain text field named "param" whose value is the literal in
                    // param.
                    writer.append("Content-Disposition: form-data; name=\"param\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(param).append(CRLF).flush();

                    stage = 6006;

                    // Second part: the file, with the substituted name in quotes and the MIME type
                    // chosen above.
                    writer.append("--" + boundary).append(CRLF);
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + this.fileName + "\"").append(CRLF);

                    writer.append("Content-Type: " + mimeType).append(CRLF);
                    writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    writer.append(CRLF).flush();
                    stage = 6007;

                    // allbytes is an int, so it counts correctly only for files under 2 GiB.
                    int bytesread = 0;
                    int allbytes = 0;
                    // The file bytes go straight to output, bypassing writer; the flush just
                    // before keeps the part headers ahead of the binary data.
                    fileinputstream = new java.io.BufferedInputStream(new java.io.FileInputStream(this.filePath));
                    stage = 11;
                    byte[] buffer = new byte[2048];
                    while ((bytesread = fileinputstream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesread);
                        allbytes += bytesread;
                    }

                    stage = 6009;

                    try {
                        // Output is flushed before writer resumes, so the closing CRLF and
                        // boundary follow the last file byte.
                        output.flush();
                    } catch (Throwable t) {
                        owner.do__10(5, "http upload flush a", t);
                    }
                    writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

                    // End of multipart/form-data.
                    writer.append("--" + boundary + "--").append(CRLF).flush();
                    stage = 6010;

                    try {
                        writer.flush();
                    } catch (Throwable t) {
                        owner.do__10(5, "http upload flush b", t);
                    }
                    try {
                        output.flush();
                    } catch (Throwable t) {
                        owner.do__10(5, "http upload flush c", t);
                    }

                    try {
                        // getResponseCode completes the request and waits up to the read timeout;
                        // a failure here is logged and rethrown to the outer catch.
                        responseCode = ((HttpURLConnection) conn).getResponseCode();
                        owner.if__9(5, "EVENT, http response: " + dr.X(responseCode));
                    } catch (Throwable t) {
                        owner.do__10(4, "http upload cannot obtain response code", t);
                        throw t;
                    }
                    stage = 6011;

                    // Codes 400 to 699 count as failure. Any other code counts as success only if
                    // at least one byte was sent, so an empty file is reported as "no upload
                    // data".
                    if (responseCode >= 400 && responseCode < 700) {
                        owner.bs("VREC,-1,4,3," + url1 + ",server response code " + dr.X(responseCode) + ",AUTO");
                        owner.if__9(owner.EE, "WARNING, http upload server response code is " + dr.X(responseCode)
                                + " with data uploaded " + dr.X(allbytes) + " bytes for http upload "
                                + "to: " + url1 + " from file: " + this.filePath + " (" + this.fileName + ")");
                    } else if (allbytes > 0) {
                        ok = true;

                        // The TLS version that worked, possibly changed by a retry, becomes the
                        // first choice for later uploads.
                        if (tlsVersion.length() > 0) {
                            preferredTls = tlsVersion;
                        }

                        // queued matches the constructor's entry even though fileName may have
                        // been rewritten since. The other replacements remove leftover "path," or
                        // "name," fragments.
                        if (owner.lw > 0 && owner.wu.length() > 0) {
                            owner.wu = owner.wu.replace(queued, "");
                            owner.wu = owner.wu.replace(this.filePath + ",", "");
                            owner.wu = owner.wu.replace(this.fileName + ",", "");
                            owner.wu = owner.wu.replace(this.filePath + ",", "");
                            owner.wu = owner.wu.replace(this.fileName + ",", "");
                            owner.fc.asynccfgsave = dr.c1();
                        }
                        // Success lines sent to owner.bs carry 3 where failure lines carry 4.
                        owner.bs("VREC,-1,3,3," + url1 + ",uploaded " + dr.X(allbytes) + " bytes,AUTO");
                        owner.if__9(owner.EE, "EVENT, http upload finished successfully " + dr.X(allbytes) + " bytes for http upload "
                                + "to: " + url1 + " from file: " + this.filePath + " (" + this.fileName + ")");
                    } else {
                        owner.bs("VREC,-1,4,3," + url1 + ",no upload data,AUTO");
                        owner.if__9(owner.EE, "WARNING, http no data uploaded " + dr.X(allbytes) + " bytes for http upload "
                                + "to: " + url1 + " from file: " + this.filePath + " (" + this.fileName + ") to " + url1);
                    }

                } catch (Throwable t) {
                    // This catches failures in URL resolution, after all attempts, during writing,
                    // or while reading the response, and then falls through to cleanup. The report
                    // uses this.url, not the resolved URL.
                    if (t != null) {
                        owner.bs("VREC,-1,4,3," + owner.void_(this.url) + "," + owner.void_("upload error7 " + t.getMessage()) + ",AUTO");
                    } else {
                        owner.bs("VREC,-1,4,3," + owner.void_(this.url) + ",upload error6,AUTO");
                    }
                    owner.a(2, "http upload error1 to " + url1
                            + " (" + this.fileName + " " + dr.X(stage) + ")", t);

                }
                // Cleanup runs after both success and failure of the block above; each close is
                // attempted separately, so one failure does not stop the others.
                try {
                    if (fileinputstream != null) {
                        try {
                            fileinputstream.close();
                        } catch (Throwable t) {
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Throwable t) {
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable t) {
                        }
                    }

                    conn = null;
                    fileinputstream = null;
                    writer = null;
                    output = null;
                } catch (Throwable t) {
                    owner.do__10(5, "http upload close err " + this.fileName, t);
                }

            } catch (Throwable t) {
                // This catches errors raised before the connection work, such as in the TLS
                // selection, and skips stream cleanup, because no stream exists yet.
                if (t != null) {
                    owner.bs("VREC,-1,4,3," + owner.void_(this.url) + "," + owner.void_("upload error x " + t.getMessage()) + ",AUTO");
                } else {
                    owner.bs("VREC,-1,4,3," + owner.void_(this.url) + ",upload error x,AUTO");
                }
                owner.a(2, "http upload error4 "
                        + this.fileName + "", t);
            }
            try {
                // The file is deleted only for config uploads with cfgMode 2, and then only if the
                // upload succeeded, or owner.lw < 1, or it was forced while owner.lw < 2. For
                // example, with lw = 1 a forced failure is deleted, but an unforced one is queued
                // again. owner.aS is also called on owner.V of the path with each of wav, mp3, ogg
                // and gsm.
                if ((this.fromCfg) && (this.cfgMode == 2) && (ok || owner.lw < 1 || (this.forced && owner.lw < 2))) {
                    owner.if__9(5, "EVENT, removing local file " + this.filePath);
                    owner.aS(this.filePath);
                    owner.aS(owner.V(this.filePath, "wav"));
                    owner.aS(owner.V(this.filePath, "mp3"));
                    owner.aS(owner.V(this.filePath, "ogg"));
                    owner.aS(owner.V(this.filePath, "gsm"));
                    owner.vX = "";
                } else if ((!ok) && owner.lw > 0 && (!this.forced)) {
                    owner.if__9(5, "EVENT, not removing local file h on fail and later retry: " + this.filePath);
                    if (!owner.wu.contains(queued) && !owner.wu.contains(this.fileName + "," + this.filePath + ",")) {
                        owner.wu += this.fileName + "," + this.filePath + ",";
                        owner.fc.asynccfgsave = dr.c1();
                    }
                } else {
                    owner.if__9(5, "EVENT, not removing local file i on cfg keep ("
                            + dr.X(this.cfgMode) + " / " + dr.X(owner.nw) + ") " + this.filePath);
                }

            } catch (Throwable t) {
                owner.a(2, "http upload error5 " + this.fileName, t);
            }
        } catch (Throwable tx) {
            // Any remaining error is logged with a fixed text, so run() never throws.
            dr.a("FATALCATCH: hv564ddsdhhh");
        }
    }

}
