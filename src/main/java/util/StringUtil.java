package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StringUtil {

    public static String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
