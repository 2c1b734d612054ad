/*
 * Stand-in for the platform's request context: the current user and language come from the host
 * settings, the system properties "host.user" (default 0) and "host.lang" (default zh_CN).
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private final long currUserId;
    private final Lang lang;

    private RequestContext(long currUserId, Lang lang) {
        this.currUserId = currUserId;
        this.lang = lang;
    }

    /** The context of the current settings, read at each call. */
    public static RequestContext get() {
        return new RequestContext(Long.getLong("host.user", 0L),
                Lang.valueOf(System.getProperty("host.lang", "zh_CN")));
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public Lang getLang() {
        return lang;
    }
}
