/* Stand-in for the platform's unchecked exception carrying an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    /** The message is the code's template formatted with args. */
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
