/*
 * Builds loggers that write to dorvevik.log in the per-user config directory. The first call opens
 * one FileHandler in append mode and later calls reuse it, so every logger returned writes to that
 * same file. If opening the file fails, the stack trace is printed and a plain logger without the
 * file handler is returned.
 */
package com.dorvevik.uploader.configuration;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PixelLogger {

    public static Path logLocation = Paths.get(PixelConfigProperty.HOME_DIR, PixelConfigProperty.CONFIG_DIR, PixelConfigProperty.LOG_FILE);
    private static FileHandler fileHandler = null;

    public static Logger getLogger(String className) {
        try {

            if (Objects.isNull(fileHandler)) {
                SimpleFormatter formatter = new SimpleFormatter();

                fileHandler = new FileHandler(logLocation.toString(), true);
                fileHandler.setFormatter(formatter);
            }

            Logger logger = Logger.getLogger(className);
            logger.addHandler(fileHandler);
            // Keeps records from reaching the parent handlers, so they go only to the file and not
            // to the console as well.
            logger.setUseParentHandlers(false);

            return logger;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Logger.getLogger(className);
    }

    public static Writer getWriter() throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logLocation.toString(), true)));
    }
}
