/*
 * Stand-in for the kd.bos platform, for running here: localized strings. There are no resource
 * files here, so each string is its given text.
 */
package kd.bos.dataentity.resource;

/**
 * @Description 多语言资源（桩）
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... params) {
        return text;
    }
}
