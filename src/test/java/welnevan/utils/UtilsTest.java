package welnevan.utils;

import static org.assertj.core.api.Assertions.assertThat;

import welnevan.log.model.HttpServletRequestCopier;
import welnevan.utils.uuid.UniqueIdGenerator;
import welnevan.web.domain.ApiBaseRemote;
import welnevan.web.domain.EAppApiErrCode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(EnvironmentUtil.class)
@TestPropertySource(properties = {"num=42", "big=9000000000", "flag=true"})
class UtilsTest {

    static final String AES_KEY = "0123456789abcdef";

    @DynamicPropertySource
    static void secret(DynamicPropertyRegistry registry) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("pässword".getBytes(StandardCharsets.UTF_8)));
        registry.add("secret", () -> encrypted);
    }

    @Test
    void environmentGettersAndEncryptedValues() {
        assertThat(EnvironmentUtil.getInt("num")).isEqualTo(42);
        assertThat(EnvironmentUtil.getInt("missing", 7)).isEqualTo(7);
        assertThat(EnvironmentUtil.getLong("big")).isEqualTo(9_000_000_000L);
        assertThat(EnvironmentUtil.getBoolean("flag", false)).isTrue();
        assertThat(EnvironmentUtil.getAESString("secret", AES_KEY)).isEqualTo("pässword");
        assertThat(EnvironmentUtil.getAESString("secret", "fedcba9876543210", "dflt")).isEqualTo("dflt");
        assertThat(EnvironmentUtil.getAESString("missing", AES_KEY, "dflt")).isEqualTo("dflt");
    }

    @Test
    void remoteAddressHeadersAndRegion() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/user/info");
        request.setRemoteAddr("9.9.9.9");
        request.addHeader("CF-Connecting-IP", "1.1.1.1");
        request.addHeader("X-Forwarded-For", "2.2.2.2, 3.3.3.3");
        request.addHeader("CF-IPCountry", "NL");

        ApiBaseRemote remote = new ApiBaseRemote();
        HttpUtils.updateRemoteInfo(remote, request);
        assertThat(remote.getProxyIp()).isEqualTo("9.9.9.9");
        assertThat(remote.getClientIp()).isEqualTo("3.3.3.3");
        assertThat(HttpUtils.getRemoteHost(request)).isEqualTo("3.3.3.3");
        assertThat(remote.getClientRegion()).isEqualTo("NL");
        assertThat(HttpUtils.getRealRemoteIp(request, "mac")).isEqualTo("1.1.1.1");
        assertThat(HttpUtils.getRequestURI(request)).isEqualTo("api_user_info");

        MockHttpServletRequest proxied = new MockHttpServletRequest();
        proxied.addHeader("x-forwarded-for", "unknown");
        proxied.addHeader("CF-Connecting-IP", "4.4.4.4");
        assertThat(HttpUtils.getRemoteHost(proxied)).isEqualTo("4.4.4.4");
        assertThat(HttpUtils.getRealRemoteIp(new MockHttpServletRequest())).isEqualTo("127.0.0.1");
    }

    @Test
    void requestBodyFromTheCopier() throws Exception {
        for (boolean readFirst : new boolean[]{true, false}) {
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
            request.setContent("{\"name\":\"zoë\"}".getBytes(StandardCharsets.UTF_8));
            request.setCharacterEncoding("UTF-8");
            HttpServletRequestCopier copier = new HttpServletRequestCopier(request);
            if (readFirst) {
                copier.getInputStream().readAllBytes();
            }
            assertThat(HttpUtils.getRequestBody(copier, true)).isEqualTo("{\"name\":\"zoë\"}");
        }

        MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/");
        upload.setContentType("multipart/form-data; boundary=x");
        upload.setContent(new byte[12]);
        assertThat(HttpUtils.getRequestBody(new HttpServletRequestCopier(upload), true)).isEqualTo("multipart/form-data, contentLength is: 12");
        assertThat(HttpUtils.getRequestBody(new HttpServletRequestCopier(upload), false)).isEmpty();
    }

    @Test
    void jwtTokensValidateAndGiveTheirCodes() throws Exception {
        Map<String, String> keys = JwtTokenUtil.generateKeyPair();
        PublicKey publicKey = JwtTokenUtil.getPublicKey(keys.get("publicKey"));
        PrivateKey privateKey = JwtTokenUtil.getPrivateKey(keys.get("privateKey"));

        String token = JwtTokenUtil.generateToken("alice", 60_000, privateKey, Map.of("role", "admin"));
        assertThat(JwtTokenUtil.validateToken(token, publicKey).isValid()).isTrue();
        assertThat(JwtTokenUtil.getAllClaimsFromToken(token, publicKey)).containsEntry("sub", "alice").containsEntry("role", "admin");

        String expired = JwtTokenUtil.generateToken("alice", -60_000, privateKey, Map.of());
        PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        String forged = JwtTokenUtil.generateToken("alice", 60_000, otherKey, Map.of());
        assertThat(JwtTokenUtil.validateToken(expired, publicKey).getCode()).isEqualTo(EAppApiErrCode.TOKEN_EXPIRED.getCode());
        assertThat(JwtTokenUtil.validateToken("not.a.token", publicKey).getCode()).isEqualTo(EAppApiErrCode.TOKEN_INVALID.getCode());
        assertThat(JwtTokenUtil.validateToken(forged, publicKey).getCode()).isEqualTo(EAppApiErrCode.TOKEN_FAIL.getCode());
        assertThat(JwtTokenUtil.validateToken("", publicKey).getCode()).isEqualTo(EAppApiErrCode.TOKEN_CLAIM_EMPTY.getCode());
    }

    @Test
    void uniqueIdsAreTwelveDistinctBytes() {
        String first = UniqueIdGenerator.INSTANCE.getUniqueIdString();
        String second = UniqueIdGenerator.INSTANCE.getUniqueIdString();
        assertThat(first).matches("[0-9a-f]{24}").isNotEqualTo(second);
        assertThat(first.substring(8, 18)).isEqualTo(second.substring(8, 18));
        assertThat(UniqueIdGenerator.INSTANCE.getUniqueIdByteArray()).hasSize(12);
    }

    @Test
    void datesAndStackTraces() {
        assertThat(DateUtils.formatTime(0, ZoneId.of("UTC"))).isEqualTo("1970-01-01 00:00:00.000");
        assertThat(DateUtils.formatTime(0, "Asia/Shanghai", "yyyy-MM-dd HH:mm")).isEqualTo("1970-01-01 08:00");
        assertThat(DateUtils.getTimeStampSecond("yesterday")).isEqualTo(1577808000L);
        assertThat(ExceptionUtils.toString(null)).isEmpty();
        assertThat(ExceptionUtils.toString(new IllegalStateException("boom"))).startsWith("java.lang.IllegalStateException: boom");
    }
}
