/* Stand-in for the platform's resource manager: returns the given text (no translations). */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** The text, String.format-ted with args when args are given. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
