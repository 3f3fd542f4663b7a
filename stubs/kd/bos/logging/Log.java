/*
 * Stand-in for the kd.bos platform, for running here: a log written to the console.
 */
package kd.bos.logging;

/**
 * @Description 日志（桩），{} 依次换成参数
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        StringBuilder text = new StringBuilder(message.length() + 32);
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        System.out.println("INFO " + name + " - " + text.append(message.substring(from)));
    }
}
