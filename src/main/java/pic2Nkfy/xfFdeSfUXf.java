package pic2Nkfy;

import java.io.File;
import java.io.IOException;

/**
 * File sizes.
 */
public final class xfFdeSfUXf {

    private xfFdeSfUXf() {
    }

    /**
     * @return the file's length in bytes.
     */
    public static long t5xQHbxW54LDs4o0I(File file) throws IOException {
        return file.length();
    }

}
