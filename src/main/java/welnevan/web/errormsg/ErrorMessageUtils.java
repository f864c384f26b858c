/*
 * Builds user-facing error strings from configuration. getErrMsgDesc looks up message text under
 * keys made of an optional app id, a language and an error code, falling back through English and
 * app-less keys to a caller default. fmtErrMsg then adds an optional reason and, when a user alias
 * is given, a traceable id prefix. The getErrMsg overloads all chain into the six-argument form,
 * filling missing values with empty strings or null.
 */
package welnevan.web.errormsg;

import welnevan.utils.Base62Utils;
import welnevan.utils.EnvironmentUtil;
import welnevan.utils.data.type.LangUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ErrorMessageUtils {

  public static String getSeparatorChar() {
    return ".";
  }
  public static String encodeUserAlias(final String userAlias) {
    if (Strings.isNullOrEmpty(userAlias)) return "";
    return Base62Utils.longToBase62(userAlias);
  }
  /**
   * Key parts are joined with "." and a null appId is skipped. So appId "shop", resolved language
   * L and code 404 give "shop.L.404", and a null appId gives "L.404". A null lang is turned into
   * "" before LangUtils resolves it.
   */
  protected static String getErrMsgKey(final String appId, final String lang, final int errCode) {
    String language = LangUtils.getOrDefaultLanguage(Strings.nullToEmpty(lang).toLowerCase());
    return Joiner.on(getSeparatorChar()).skipNulls().join(appId, language, errCode);
  }

  protected static String getErrMsgKey(final String lang, final int errCode) {
    return getErrMsgKey(null, lang, errCode);
  }

  public static String getErrMsgDesc(final String appId, final String lang, final int errCode,
      final String defaultMsg) {
    String msg = EnvironmentUtil.getString(getErrMsgKey(appId, lang, errCode));
    // Non-English requests try app+lang, then app+en, then lang alone, then en alone. English
    // requests try app+lang, then lang alone. The first non-empty result wins, and defaultMsg is
    // used only if every lookup is empty.
    if (Strings.isNullOrEmpty(msg)) {
      if (!LangUtils.isEnglish(lang)) {
        msg = EnvironmentUtil.getString(getErrMsgKey(appId, "en", errCode));
          if (Strings.isNullOrEmpty(msg)) {
            msg = EnvironmentUtil.getString(getErrMsgKey(lang, errCode));
          }
          if (Strings.isNullOrEmpty(msg)) {
            msg = EnvironmentUtil.getString(getErrMsgKey("en", errCode));
          }
      } else msg = EnvironmentUtil.getString(getErrMsgKey(lang, errCode));
    }
    if (Strings.isNullOrEmpty(msg)) return defaultMsg;
    return msg;
  }

  private static String fmtErrMsg(final String userAlias, final int errCode, final String msg,
      final String reason) {
    String errMsg = "NA";
    if (!Strings.isNullOrEmpty(msg)) errMsg = msg;
    // Msg "Bad input" with reason "age" gives "Bad input(age)". With no message, the "NA"
    // placeholder is dropped, giving "(age)".
    if (!Strings.isNullOrEmpty(reason)) errMsg = String.format("%s(%s)","NA".equals(errMsg) ? "" : errMsg, reason);
    if (Strings.isNullOrEmpty(userAlias)) return errMsg;
    // This is seconds since the epoch, so ids for the same alias and code within one second are
    // identical. The result reads alias.ts.code:message.
    final String errCodeTS = Base62Utils.longToBase62(System.currentTimeMillis() / 1000);
    final String errCodeId = Joiner.on(getSeparatorChar()).join(encodeUserAlias(userAlias), errCodeTS, errCode);
    return errCodeId + ":" + errMsg;
  }

  public static String getErrMsg(final String appId, final String lang, final int errCode,
      final String userAlias, final String defaultMsg, final String reason) {
    final String msg = getErrMsgDesc(appId, lang, errCode, defaultMsg);
    return fmtErrMsg(userAlias, errCode, msg, reason);
  }

  public static String getErrMsg(final String lang, final int errCode, final String defaultMsg,
      final String userAlias, final String appId) {
    return getErrMsg(appId, lang, errCode, userAlias, defaultMsg, "");
  }

  public static String getErrMsg(final String lang, final int errCode, final String defaultMsg,
      final String userAlias) {
    return getErrMsg(lang, errCode, defaultMsg, userAlias, null);
  }

  /**
   * An empty user alias means the result carries no id prefix.
   */
  public static String getErrMsg(final String lang, final int errCode, final String defaultMsg) {
    return getErrMsg(lang, errCode, defaultMsg, "");
  }

  public static String getErrMsg(final int errCode, final String defaultMsg) {
    return getErrMsg("", errCode, defaultMsg);
  }


}
