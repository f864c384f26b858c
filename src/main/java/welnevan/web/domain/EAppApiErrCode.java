/*
 * Application error codes, each pairing a numeric code with a short description; OK is 0 and the
 * response envelope uses it as its default.
 */
package welnevan.web.domain;

import lombok.Getter;

@Getter
public enum EAppApiErrCode {
    OK(0, "ok"),
    SERVER_ERROR(9910001, "Internal error."),
    SERVER_INTERNAL_ERROR(9910002, "Server Internal Error."),
    INVALID_PARAMS(99100010, "Invalid params."),
    DAO_SERVER_ERROR(99100011, "Dao Server Error."),
    DEMOTE_SERVER_ERROR(99100012, "Demote server error."),

    TOKEN_INVALID(99401001, "Invalid token"),
    TOKEN_EXPIRED(99401002, "Token expired"),
    TOKEN_NOT_SUPPORTED(99401003, "Token unsupported"),
    TOKEN_NOT_FOUND(99401004, "Token argument not found"),
    TOKEN_FAIL(99401005, "Token validation failed"),
    TOKEN_CLAIM_EMPTY(99401006, "Token claim is empty");

    /**
     * Exposed through the Lombok-generated getCode and getDesc.
     */
    private final int code;
    private final String desc;

    EAppApiErrCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Renders as code:desc, e.g. TOKEN_EXPIRED prints 99401002:Token expired.
     */
    @Override
    public String toString() {
        return String.format("%s:%s", code, desc);
    }

}
