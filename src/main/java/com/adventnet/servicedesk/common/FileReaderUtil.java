/*
 * Reads a whole file as text and parses it as one JSON object; read and parse errors reach the
 * caller.
 */
package com.adventnet.servicedesk.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

public class FileReaderUtil {

    public JSONObject getFileAsJsonObject(File file) throws IOException {
        return new JSONObject(Files.readString(file.toPath()));
    }
}
