/*
 * Stand-in for the kd.bos platform, for running here: its string checks.
 */
package kd.bos.dataentity.utils;

/**
 * @Description 字符串工具（桩）
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
