// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.logging;

/**
 * 写到标准错误的日志，{} 依次填入参数；最后一个参数是异常时打印其堆栈。
 */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                write("DEBUG", msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            @Override
            public void error(String msg, Throwable e) {
                write("ERROR", msg, new Object[]{e});
            }

            private void write(String level, String msg, Object[] args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                Throwable error = null;
                for (Object arg : args) {
                    int at = sb.indexOf("{}");
                    if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        error = (Throwable) arg;
                    }
                }
                // This stub prints every level, debug included, straight to standard error with no
                // level filtering, whereas the platform's Log goes through its configured logging
                // backend.
                System.err.println(level + " [" + name + "] " + sb);
                if (error != null) {
                    error.printStackTrace();
                }
            }
        };
    }
}
