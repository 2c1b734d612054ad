/* Stand-in for the platform's logger factory: warnings go to System.err. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return (msg, args) -> {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int at;
            for (int i = 0; i < args.length && (at = msg.indexOf("{}", from)) >= 0; i++) {
                sb.append(msg, from, at).append(args[i]);
                from = at + 2;
            }
            System.err.println("WARN " + cls.getSimpleName() + ": " + sb.append(msg.substring(from)));
        };
    }
}
