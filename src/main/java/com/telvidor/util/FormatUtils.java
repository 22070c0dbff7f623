/*
 * Formats byte counts as two-decimal megabyte strings, joined as downloaded/total.
 */
package com.telvidor.util;

import java.util.Locale;

public class FormatUtils {

    private static String formatMegabytes(long bytes) {
        // 1048576 is 1024 squared, so 5242880 bytes gives "5.00Mb"; Locale.ENGLISH keeps the dot
        // as decimal separator.
        return String.format(Locale.ENGLISH, "%.2fMb", (double) bytes / 1048576);
    }

    public static String formatProgress(long downloaded, long total) {
        return FormatUtils.formatMegabytes(downloaded) + "/" + FormatUtils.formatMegabytes(total);
    }
}
