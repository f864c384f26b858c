package welnevan.utils;

import com.google.common.base.Throwables;

public final class ExceptionUtils {

    /**
     * Get stack trace as String.
     *
     * @param e Exception
     *
     * @return stack trace info as String
     */
    public static String toString(final Exception e) {
        // A null exception gives "" rather than throwing.
        if (ValidatorUtils.isNullOrEmpty(e)) {
            return "";
        }
        return Throwables.getStackTraceAsString(e);
    }
}
