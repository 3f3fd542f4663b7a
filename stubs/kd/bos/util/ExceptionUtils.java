/*
 * Stand-in for the kd.bos platform, for running here: exception text.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @Description 异常工具（桩）
 */
public class ExceptionUtils {

    /**
     * 异常的堆栈文本
     */
    public static String getExceptionStackTraceMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
