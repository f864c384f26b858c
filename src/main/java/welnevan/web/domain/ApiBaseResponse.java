/*
 * Response envelope for API calls: the no-argument constructor fills success defaults and the
 * current server time, and fail overrides only the code and message.
 */
package welnevan.web.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ApiBaseResponse extends AbstractPrintable {

    protected int errCode;
    protected String message;
    protected String serverSign;
    protected String host;
    protected long serverTimeMS;
    protected long queryDuration;

    /**
     * Other fields keep the constructor defaults, so serverTimeMS is the time the failure was
     * built.
     */
    public static ApiBaseResponse fail(int errCode, String message) {
        ApiBaseResponse resp = new ApiBaseResponse();
        resp.errCode = errCode;
        resp.message = message;
        return resp;
    }

    /**
     * errCode starts at OK's code, which is 0.
     */
    public ApiBaseResponse() {
        this.errCode = EAppApiErrCode.OK.getCode();
        this.message = "";
        this.serverSign = "";
        this.host = "";
        this.serverTimeMS = System.currentTimeMillis();
        this.queryDuration = 0;
    }

}
