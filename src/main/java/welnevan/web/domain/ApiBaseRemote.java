/*
 * Holds proxy IP, client IP and client region, with Lombok accessors.
 */
package welnevan.web.domain;

import lombok.Data;

@Data
public class ApiBaseRemote {
    protected String proxyIp;
    protected String clientIp;
    protected String clientRegion;
}
