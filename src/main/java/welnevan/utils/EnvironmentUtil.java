/*
 * Gives static access to Spring configuration properties. Spring calls setApplicationContext
 * during bean setup, and that stores the context's Environment in a static field that every getter
 * reads, so a call made before then throws a NullPointerException. Typed getters rely on the
 * Environment's own conversion. The AES getters decrypt a stored value and turn a missing, empty
 * or undecryptable value into an empty string or a given default.
 */
package welnevan.utils;

import welnevan.utils.encrypt.AESUtils;

import com.google.common.base.Strings;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentUtil implements ApplicationContextAware {
    /**
     * Static so the static getters can reach it; each context that is set replaces the previous
     * one.
     */
    private static Environment environment;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        environment = applicationContext.getEnvironment();
    }

    public static String getString(String key) {
        return environment.getProperty(key);
    }

    public static String getString(String key,String defaultValue){
        return environment.getProperty(key, defaultValue);
    }

    /**
     * Falls back to defaultValue when the property is missing or empty, or when it fails to
     * decrypt, because the two-argument form returns an empty string in each of these cases.
     */
    public static String getAESString(String key, String aeskey, String defaultValue) {
        String v = getAESString(key, aeskey);
        if (Strings.isNullOrEmpty(v)) {
            return defaultValue;
        }
        return v;
    }

    public static String getAESString(String key, String aeskey) {
        String original = getString(key);
        if (Strings.isNullOrEmpty(original)) {
            return "";
        }
        try {
            return AESUtils.decrypt(original, aeskey);
        } catch (Exception e) {
            return "";
        }
    }

    public static Integer getInt(String key) {
        return getProperty(key, Integer.class);
    }

    public static Integer getInt(String key, Integer defaultValue) {
        return getProperty(key, Integer.class, defaultValue);
    }

    public static Long getLong(String key) {
        return getProperty(key, Long.class);
    }

    public static Long getLong(String key, Long defaultValue) {
        return getProperty(key, Long.class, defaultValue);
    }
    public static Boolean getBoolean(String key) {
        return getProperty(key, Boolean.class);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getProperty(key, Boolean.class, defaultValue);
    }

    /**
     * Returns null when the key is absent; a conversion failure is not caught here.
     */
    public static <T> T getProperty(String key, Class<T> targetType) {
        return environment.getProperty(key, targetType);
    }

    public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return environment.getProperty(key, targetType, defaultValue);
    }
}
