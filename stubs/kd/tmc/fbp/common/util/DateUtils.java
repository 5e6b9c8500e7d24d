package kd.tmc.fbp.common.util;

import java.util.Date;

/**
 * Stand-in for the treasury base layer, not its real code.
 */
public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }
}
