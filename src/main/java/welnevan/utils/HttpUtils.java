/*
 * Resolves the client address behind proxies for servlet requests, reads request bodies and
 * parameters, and derives API names from URIs. The two getRealRemoteIp overloads pick a header by
 * a fixed priority and fall back to the socket address, unless a configuration switch sends them
 * to getNewRealRemoteIp, which tries X-Forwarded-For first. Every address path ends in
 * getRealClientIp, which keeps the last comma-separated entry. updateRemoteInfo fills the proxy
 * address, client address and country on an ApiBaseRemote. getRemoteHost uses its own header list
 * and skips values that are empty or "unknown".
 */
package welnevan.utils;

import welnevan.log.model.HttpServletRequestCopier;
import welnevan.web.domain.ApiBaseRemote;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.LogManager;

@Slf4j
public class HttpUtils {

    private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(HttpUtils.class);

    /**
     * Header names tried in order by getRemoteHost only; the getRealRemoteIp paths check their own
     * fixed headers instead.
     */
    private static ImmutableList<String> ipHeaderNameList = ImmutableList.<String>builder()
            .add("x-forwarded-for")
            .add("CF-Connecting-IP")
            .add("Proxy-Client-IP")
            .add("WL-Proxy-Client-IP")
            .add("X-Forwarded-For")
            .add("HTTP_X_REAL_IP")
            .add("HTTP_CLIENT_IP")
            .add("HTTP_X_FORWARDED_FOR")
            .build();

    /**
     * The switch defaults to true here, so when the key is absent the call goes to
     * getNewRealRemoteIp with an empty mac; the chain below runs only if the switch is set to
     * false.
     */
    public static String getRealRemoteIp(HttpServletRequest request) {
        if (EnvironmentUtil.getBoolean("client.ip.new.switch", true)) {
            return getNewRealRemoteIp(request, "");
        }
        // The socket address is the fallback. A header that is present wins even if its value is
        // empty or "unknown", because only null is tested, and an empty value then yields "" from
        // getRealClientIp.
        String paramIpAddress = request.getRemoteAddr();
        String headerResult = "";
        // In this path the Cloudflare header is checked before X-Forwarded-For, the reverse of
        // getNewRealRemoteIp.
        if (request.getHeader("CF-Connecting-IP") != null) {
            paramIpAddress = request.getHeader("CF-Connecting-IP");
            headerResult = "CF-Connecting-IP";
        } else if (request.getHeader("X-Forwarded-For") != null) {
            paramIpAddress = request.getHeader("X-Forwarded-For");
            headerResult = "X-Forwarded-For";
        } else if (request.getHeader("HTTP_X_REAL_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_X_REAL_IP");
            headerResult = "HTTP_X_REAL_IP";
        } else if (request.getHeader("HTTP_CLIENT_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_CLIENT_IP");
            headerResult = "HTTP_CLIENT_IP";
        } else if (request.getHeader("HTTP_X_FORWARDED_FOR") != null) {
            paramIpAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
            headerResult = "HTTP_X_FORWARDED_FOR";
        }
        // Detail logging is opt-in and off by default.
        if (EnvironmentUtil.getBoolean("account.show.ip.detail.switch", false)) {
            logger.info("get real remote ip ,chose {} success, paramIpAddress:{}", headerResult, paramIpAddress);
        }
        return getRealClientIp(paramIpAddress);
    }

    /**
     * Same header chain as the one-argument overload, but here the switch defaults to false, so
     * the new path runs only when the key is set to true; mac is passed through only for logging.
     */
    public static String getRealRemoteIp(HttpServletRequest request, String mac) {
        if (EnvironmentUtil.getBoolean("client.ip.new.switch", false)) {
            return getNewRealRemoteIp(request, mac);
        }
        String paramIpAddress = request.getRemoteAddr();
        String headerResult = "";
        if (request.getHeader("CF-Connecting-IP") != null) {
            paramIpAddress = request.getHeader("CF-Connecting-IP");
            headerResult = "CF-Connecting-IP";
        } else if (request.getHeader("X-Forwarded-For") != null) {
            paramIpAddress = request.getHeader("X-Forwarded-For");
            headerResult = "X-Forwarded-For";
        } else if (request.getHeader("HTTP_X_REAL_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_X_REAL_IP");
            headerResult = "HTTP_X_REAL_IP";
        } else if (request.getHeader("HTTP_CLIENT_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_CLIENT_IP");
            headerResult = "HTTP_CLIENT_IP";
        } else if (request.getHeader("HTTP_X_FORWARDED_FOR") != null) {
            paramIpAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
            headerResult = "HTTP_X_FORWARDED_FOR";
        }
        if (EnvironmentUtil.getBoolean("account.show.ip.detail.switch", false)) {
            logger.info("get real remote ip ,chose {} success, paramIpAddress:{}, mac:{}",
                    headerResult, paramIpAddress, mac);
        }
        return getRealClientIp(paramIpAddress);
    }

    private static String getRealClientIp(String paramIpAddress) {
        if (Strings.isNullOrEmpty(paramIpAddress)) {
            return "";
        }
        int commaPos = paramIpAddress.lastIndexOf(',');
        if (commaPos >= 0) {
            paramIpAddress = paramIpAddress.substring(commaPos + 1);
        }
        return Strings.nullToEmpty(paramIpAddress).trim();
    }


    public static String getRemoteRegion(HttpServletRequest request) {
        // Reads the country header set by Cloudflare; "" when the header is absent.
        return Strings.nullToEmpty(request.getHeader("CF-IPCountry"));
    }

    /**
     * The proxy address is always the socket peer, while the client address comes from header
     * resolution, so the two differ whenever a forwarding header is present.
     */
    public static void updateRemoteInfo(ApiBaseRemote apiBaseRemote, HttpServletRequest request) {
        apiBaseRemote.setProxyIp(request.getRemoteAddr());
        apiBaseRemote.setClientIp(HttpUtils.getRealRemoteIp(request));
        apiBaseRemote.setClientRegion(HttpUtils.getRemoteRegion(request));
    }

    public static void updateRemoteInfo(ApiBaseRemote apiBaseRemote, HttpServletRequest request, String mac) {
        apiBaseRemote.setProxyIp(request.getRemoteAddr());
        apiBaseRemote.setClientIp(HttpUtils.getRealRemoteIp(request, mac));
        apiBaseRemote.setClientRegion(HttpUtils.getRemoteRegion(request));
    }

    private static String getNewRealRemoteIp(HttpServletRequest request, String mac) {
        String paramIpAddress = request.getRemoteAddr();
        String headerResult = "";
        // X-Forwarded-For comes first here; together with getRealClientIp the result is the last
        // entry appended to that header.
        if (request.getHeader("X-Forwarded-For") != null) {
            paramIpAddress = request.getHeader("X-Forwarded-For");
            headerResult = "X-Forwarded-For";
        } else if (request.getHeader("CF-Connecting-IP") != null) {
            paramIpAddress = request.getHeader("CF-Connecting-IP");
            headerResult = "CF-Connecting-IP";
        } else if (request.getHeader("HTTP_X_REAL_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_X_REAL_IP");
            headerResult = "HTTP_X_REAL_IP";
        } else if (request.getHeader("HTTP_CLIENT_IP") != null) {
            paramIpAddress = request.getHeader("HTTP_CLIENT_IP");
            headerResult = "HTTP_CLIENT_IP";
        } else if (request.getHeader("HTTP_X_FORWARDED_FOR") != null) {
            paramIpAddress = request.getHeader("HTTP_X_FORWARDED_FOR");
            headerResult = "HTTP_X_FORWARDED_FOR";
        }
        if (EnvironmentUtil.getBoolean("account.show.ip.detail.switch", false)) {
            logger.info("get new real remote ip ,chose {} success, paramIpAddress:{}, mac:{}",
                    headerResult, paramIpAddress, mac);
        }
        return getRealClientIp(paramIpAddress);
    }

    public static String getApiPath(HttpServletRequest request) {
        return request.getRequestURI();
    }

    /***
     * 获取body体 兼容post multi-part 的情况
     */
    public static String getRequestBody(HttpServletRequestCopier requestCopier, boolean showDetail) {
        // Multipart bodies are never read: only a length summary is returned when showDetail is
        // true, otherwise "". Any exception, including an unknown charset name, is logged and
        // yields "".
        try {
            if (null != requestCopier.getContentType() &&
                    requestCopier.getContentType().contains("multipart/form-data")) {
                if (showDetail) {
                    return "multipart/form-data, contentLength is: " + requestCopier.getContentLength();
                } else {
                    return "";
                }
            }
            ServletInputStream servletInputStream = requestCopier.getInputStream();
            // The copier's captured bytes are preferred; if nothing has been captured, a finished
            // stream leads to reading the copy again, otherwise the rest of the stream is drained
            // here.
            byte[] bytes = requestCopier.getCopy();
            if (null == bytes || bytes.length == 0) {
                if (servletInputStream.isFinished()) {
                    bytes = requestCopier.getCopy();
                } else {
                    bytes = convertInputStreamToBytes(servletInputStream);
                }
            }
            // Null is turned into an empty array so an absent body decodes to "".
            bytes = null == bytes ? new byte[]{} : bytes;
            String charset = requestCopier.getCharacterEncoding();
            if (null != charset) {
                return new String(bytes, charset);
            }
            // Without a declared request encoding the platform default charset is used.
            return new String(bytes);
        } catch (Exception ex) {
            log.warn("获取http请求body", ex);
            return "";
        }
    }

    /**
     * Reads in 1024-byte chunks until end of stream. An IOException stops the loop and the bytes
     * read so far are returned, so a partial body is possible. The stream is not closed here.
     */
    private static byte[] convertInputStreamToBytes(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.info("convertInputStreamToBytes failed.", e);
            }
        }
        return output.toByteArray();
    }

    public static String getRequestURI(HttpServletRequest request) {
        String apiName = request.getRequestURI();
        // Drops the first character and replaces every slash with an underscore, e.g.
        // "/api/user/info" becomes "api_user_info"; an empty URI makes substring(1) throw.
        apiName = apiName.substring(1).replace("/", "_");
        return apiName;
    }

    /**
     * Headers are tried in list order. The loop stops at the first one for which isValidClientIp
     * returns true, meaning a non-empty value that is not "unknown".
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String remoteHost = null;
        for (String headerName : ipHeaderNameList) {
            remoteHost = request.getHeader(headerName);
            if (isValidClientIp(remoteHost)) {
                break;
            }
        }
        // If no header passed the check, remoteHost holds the last header's value (possibly null
        // or "unknown"), so this second check falls back to the socket address.
        if (!isValidClientIp(remoteHost)) {
            remoteHost = request.getRemoteAddr();
        }
        return getRealClientIp(remoteHost);
    }

    public static Long getLongParameter(HttpServletRequest request, String key) {
        String v = getHttpParameter(request, key);
        if (Strings.isNullOrEmpty(v)) {
            return null;
        }
        // Throws NumberFormatException for a non-numeric value such as "12a"; a missing or empty
        // parameter gives null.
        return Long.valueOf(v);
    }

    public static String getHttpParameter(HttpServletRequest request, String key) {
        if(request == null) return "";
        if(Strings.isNullOrEmpty(key)) return "";
        // Returns "" for a null request or empty key, but null when the parameter is absent, so
        // callers must handle both.
        return request.getParameter(key);
    }

    // Returns true when the value is a usable ip (not empty and not "unknown")
    private static boolean isValidClientIp(String clientIp) {
        if(Strings.isNullOrEmpty(clientIp)) return false;
        if("unknown".equalsIgnoreCase(clientIp)) return false;
        return true;
    }
}
