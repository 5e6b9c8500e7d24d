package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource lookup, not its real code: there are no translations
 * here, so the text itself is given, with the args formatted in when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
