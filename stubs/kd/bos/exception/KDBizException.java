/*
 * Stand-in for the kd.bos platform, for running here: a business error shown to the user.
 */
package kd.bos.exception;

/**
 * @Description 业务异常（桩）
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
