package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in for the host platform's text helper, not its real code.
 */
public class StringUtils {

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
}
