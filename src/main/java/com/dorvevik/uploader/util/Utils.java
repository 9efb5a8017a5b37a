/*
 * Static helpers that build CSV export file names from a template's file name, split names at
 * their last dot or separator, and format byte counts and percentages for display.
 */
package com.dorvevik.uploader.util;

import com.dorvevik.uploader.csv.CsvTemplate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {

    private static final String EXTENSION_CSV = "csv";

    /**
     * Every name yields "csv". A name ending in ".csv" in any case returns its lowercased
     * extension, and any other name falls back to the constant; e.g. "Data.CSV" and "data.txt"
     * both give "csv".
     */
    public static String getExtensionCsv(final String fileName) {
        int dotIndex = fileName.lastIndexOf('.');

        if ((dotIndex > 0) && EXTENSION_CSV.equalsIgnoreCase(fileName.substring(dotIndex + 1))) {
            return fileName.substring(dotIndex + 1).toLowerCase();
        }

        return EXTENSION_CSV;
    }

    public static String getCsvExportFilename(final String csvExportPrefix, final CsvTemplate csvTemplate,
                                              final boolean isTimestampInFileName) {
        final String newCsvExportPrefix = csvExportPrefix != null && csvExportPrefix.length() != 0 ? csvExportPrefix : "";

        if (isTimestampInFileName) {
            // Appends the current date (yyyyMMdd) before the extension
            final Date date = new Date();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            final String datePostfix = dateFormat.format(date);

            // E.g. prefix "out_" with template file "Export.CSV" gives
            // "out_Export_<yyyyMMdd>.csv", because getExtension lowercases the extension. A
            // template name without a dot ends in a bare ".".
            return newCsvExportPrefix + getNameWithoutExtension(csvTemplate.getCsvFile()) + "_" + datePostfix + "." + getExtension(csvTemplate.getCsvFile());
        } else {
            return newCsvExportPrefix + csvTemplate.getCsvFile();
        }
    }

    public static String getExtension(final String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex > 0) ? fileName.substring(dotIndex + 1).toLowerCase() : "";
    }

    public static String getNameWithoutExtension(final String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex >= 0) ? fileName.substring(0, dotIndex) : fileName;
    }

    public static String getPath(final String fileName) {
        int slashIndex = fileName.lastIndexOf(File.separator);
        return (slashIndex >= 0) ? fileName.substring(0, slashIndex + 1) : fileName;
    }

    /**
     * Bytes in human-readable format.
     *
     * @param bytes total bytes
     * @param si    true for SI units (base 1000), false for binary units (base 1024)
     * @return String
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

        // Only SI gigabytes get three decimals, since the binary prefix is "Gi". E.g. 1500000000
        // with si gives "1.500 GB", and 1536 in binary gives "1.5 KiB".
        if ("G".equals(pre)) {
            return String.format("%.3f %sB", bytes / Math.pow(unit, exp), pre);
        }

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static double calculatePercentage(double obtained, double total) {
        // Rounds to a whole number held as a double, e.g. 1 of 3 gives 33.0. A zero total makes
        // the quotient infinite or NaN, which Math.round turns into Long.MAX_VALUE or 0.
        return Math.round((obtained * 100) / total);
    }

}
