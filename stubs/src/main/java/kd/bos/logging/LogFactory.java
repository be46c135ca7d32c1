// Stand-in for the form platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    /** A logger that fills each {} with the next argument and writes the line to standard error. */
    private static final class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Object... args) {
            StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
            int arg = 0;
            int from = 0;
            String text = String.valueOf(message);
            for (int at = text.indexOf("{}"); at >= 0 && args != null && arg < args.length; at = text.indexOf("{}", from)) {
                line.append(text, from, at).append(args[arg++]);
                from = at + 2;
            }
            line.append(text.substring(from));
            System.err.println(line);
        }

        @Override
        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void warn(Object message) {
            write("WARN", String.valueOf(message));
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        @Override
        public boolean isInfoEnabled() {
            // Always true in this stub, which prints every level; the platform's logger answers by
            // its configured level, so guarded info calls always run here.
            return true;
        }
    }
}
