/*
 * Stand-in for the kd.bos platform, for running here: hands out console logs.
 */
package kd.bos.logging;

/**
 * @Description 日志工厂（桩）
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
