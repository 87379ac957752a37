/*
 * Reads a whole UTF-8 text file into one string; a missing file or malformed UTF-8 surfaces as an
 * IOException from Files.readAllLines.
 */
package yl.demo.pathHelper.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the area data files.
 */
public final class DecryptUtil {

    /**
     * Returns the file's text as stored, its lines joined by '\n' with no break after the last.
     * It decrypts nothing.
     */
    public static String readFile(String path) throws IOException {
        // Line endings of \r\n, \r or \n all come back as \n.
        return String.join("\n", Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
    }
}
