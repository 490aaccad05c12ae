// Uploads each file to URL, as the engine's caller does.
// Run: java -cp target/classes examples/UploadExample.java URL FILE...

import quarivia.HttpUploadThread;
import quarivia.dr;

public class UploadExample {

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            HttpUploadThread upload = new HttpUploadThread(args[0], args[i], "", dr.o());
            upload.start();
            // Joining before the next start runs uploads one at a time, in argument order.
            upload.join();
        }
    }
}
