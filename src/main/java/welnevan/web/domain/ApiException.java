/*
 * Unchecked exception that carries a numeric error code beside its message.
 */
package welnevan.web.domain;

import lombok.Getter;

@Getter
public class ApiException extends RuntimeException {
    private final int errCode;

    public ApiException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }
}
