package caltevex.smartrecycling.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Whole-file text reads and writes, and the writable-folder probe. */
public final class FileUtil {

    private FileUtil() {
    }

    /** Replaces the file's content with {@code content} (UTF-8), creating its folder. */
    public static void writeFileSdcardFile(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(path + ".tmp");
        Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String readFileSdcardFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** True when the folder exists or can be made, and a file can be created and deleted in it. */
    public static boolean isSdcardWritable(String dir) {
        try {
            File d = new File(dir);
            if (!d.isDirectory() && !d.mkdirs()) return false;
            File probe = File.createTempFile(".probe", null, d);
            return probe.delete();
        } catch (Throwable t) {
            return false;
        }
    }
}
