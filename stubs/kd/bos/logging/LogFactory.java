// Stand-in for the platform's log factory: writes to standard error ("{}" takes the next argument).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + msg);
            }

            @Override
            public void info(String format, Object... args) {
                String msg = format;
                for (Object arg : args) {
                    msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                // Only the throwable's text is written, without its stack trace, which the
                // platform's log records.
                error(msg + " " + e);
            }

            @Override
            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
