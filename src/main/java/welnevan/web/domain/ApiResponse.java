/*
 * Adds a typed result to the base response; equality includes inherited fields.
 */
package welnevan.web.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ApiResponse<T> extends ApiBaseResponse {
    protected T result;

    public ApiResponse() {
    }
}
