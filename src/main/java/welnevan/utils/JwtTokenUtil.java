/*
 * Creates, signs, parses and validates RS256 JSON Web Tokens and converts RSA keys to and from
 * Base64 text. One RSA key pair is generated when the class loads and is exposed only through
 * generateKeyPair; the token methods take keys as arguments, such as ones rebuilt with
 * getPublicKey and getPrivateKey. validateToken turns each parser failure into a
 * TokenValidationResult with a message and an error code, while getAllClaimsFromToken lets
 * exceptions propagate to the caller.
 */
package welnevan.utils;

import welnevan.web.domain.EAppApiErrCode;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SignatureAlgorithm;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtTokenUtil {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenUtil.class);

    /**
     * Built during class initialization, so every generateKeyPair call in one JVM returns this
     * same pair, and a restart produces a different one.
     */
    private static final KeyPair KEY_PAIR = Jwts.SIG.RS256.keyPair().build();
    private static final SignatureAlgorithm ALGORITHM = Jwts.SIG.RS256;

    public static Map<String, String> generateKeyPair() throws IOException {
        // 将公钥和私钥编码为 Base64 字符串
        String publicKeyStr = Base64.getEncoder().encodeToString(KEY_PAIR.getPublic().getEncoded());
        String privateKeyStr = Base64.getEncoder().encodeToString(KEY_PAIR.getPrivate().getEncoded());


        // The platform encodes the public key as X.509 and the private key as PKCS#8, the formats
        // getPublicKey and getPrivateKey expect; the double-brace initializer creates an anonymous
        // HashMap subclass.
        return new HashMap<String, String>() {{
            put("publicKey", publicKeyStr);
            put("privateKey", privateKeyStr);
        }};
    }

    // 从 Base64 编码的字符串读取公钥
    public static PublicKey getPublicKey(String publicKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Uses the standard Base64 alphabet; malformed text throws IllegalArgumentException before
        // any key spec is built.
        byte[] publicBytes = Base64.getDecoder().decode(publicKeyStr);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    // 从 Base64 编码的字符串读取私钥
    public static PrivateKey getPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] privateBytes = Base64.getDecoder().decode(privateKeyStr);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    // 使用私钥生成 JWT
    @Deprecated
    public static String generateToken(String subject, long expirationMillis, SignatureAlgorithm signatureAlgorithm, PrivateKey privateKey, Map<String, ?> claims) {
        // Sets a fixed key id header, the subject, the given claims and an expiry of now plus
        // expirationMillis; a zero or negative expirationMillis gives a token that is already
        // expired.
        return Jwts.builder()
                .header()
                .keyId("aKeyId")
                .and()
                .subject(subject)
                .claims(claims)
                .expiration(new Date(System.currentTimeMillis() + expirationMillis))
                .signWith(privateKey, signatureAlgorithm)
                .compact();
    }

    // 使用私钥生成 JWT
    public static String generateToken(String subject, long expirationMillis, PrivateKey privateKey, Map<String, ?> claims) {
        // Always signs with RS256, so the private key must be an RSA key.
        return generateToken(subject, expirationMillis, ALGORITHM, privateKey, claims);
    }

    // 使用公钥解析 JWT
    public static Map<String, Object> getAllClaimsFromToken(String token, PublicKey publicKey) {
        // Checks the signature and expiry and returns the payload claims; any failure surfaces as
        // the parser's exception rather than a result object.
        return Jwts.parser()
                .verifyWith(publicKey)
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }

    // 使用公钥验证 JWT
    public static TokenValidationResult validateToken(String token, PublicKey publicKey) {
        try {
            // Catch order matters: the specific JWT exceptions come before the catch-all so each
            // maps to its own code, a null or empty token lands in the IllegalArgumentException
            // branch, and a bad signature falls through to the final catch.
            Jwts.parser().verifyWith(publicKey).build().parse(token);
            return new TokenValidationResult(true, null, EAppApiErrCode.OK.getCode());
        } catch (MalformedJwtException e) {
            logger.info("Invalid JWT token: {}", e.getMessage());
            return new TokenValidationResult(false, "Invalid JWT token", EAppApiErrCode.TOKEN_INVALID.getCode());
        } catch (ExpiredJwtException e) {
            logger.info("JWT token is expired: {}", e.getMessage());
            return new TokenValidationResult(false, "JWT token is expired", EAppApiErrCode.TOKEN_EXPIRED.getCode());
        } catch (UnsupportedJwtException e) {
            logger.info("JWT token is unsupported: {}", e.getMessage());
            return new TokenValidationResult(false, "JWT token is unsupported", EAppApiErrCode.TOKEN_NOT_SUPPORTED.getCode());
        } catch (IllegalArgumentException e) {
            logger.info("JWT claims string is empty: {}", e.getMessage());
            return new TokenValidationResult(false, "JWT claims string is empty", EAppApiErrCode.TOKEN_CLAIM_EMPTY.getCode());
        } catch (Exception e) {
            logger.info("JWT validation failed: {}", e.getMessage());
            return new TokenValidationResult(false, "JWT validation failed", EAppApiErrCode.TOKEN_FAIL.getCode());
        }
    }

    // 验证结果类
    public static class TokenValidationResult {
        /**
         * errorMessage is null for a valid token; code holds the matching EAppApiErrCode value.
         */
        private final boolean valid;
        private final String errorMessage;
        private final int code;

        public TokenValidationResult(boolean valid, String errorMessage, int code) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.code = code;
        }

        public boolean isValid() {
            return valid;
        }
        public int getCode() {
            return code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
