/*
 * Turns numeric login, service discovery and system service error codes into Android string
 * resources and messages, and classifies codes as authentication failures or recoverable errors.
 * getErrorCode first folds system service event codes into the login code range,
 * getErrorStringResId picks the string resource for a code, and getErrorMessage loads that string,
 * filling in a configured version for the forced sign-out code. The two predicates test the same
 * code numbers. All methods are static and keep no state.
 */
package com.cisco.jabber.service.lifecycle;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEvent;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceEventCodes;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceIds;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.factory.JabberConfigKeys;

public class ErrorMessages {
    // Unknown error codes fall back to the generic login error message.
    public static int getErrorStringResId(int errorId) {
        // Starts as the message for 1001, which codes 1001 and 1005 get back unchanged from the
        // inner switch.
        int resId = R.string.service_discovery_errorcode_1001;
        // Codes 1, 801, 1011, 1100, 1300, 609 and 1210 are handled by this if chain, each
        // assigning resId directly; all other codes go to the labelled switch.
        if (errorId != 1) {
            if (errorId != 801) {
                if (errorId != 1011) {
                    if (errorId != 1100) {
                        if (errorId != 1300) {
                            if (errorId != 609) {
                                if (errorId != 1210) {
                                    // The label lets the innermost default leave every nested
                                    // switch at once and reach the fallback assignment below.
                                    lookup:
                                    switch (errorId) {
                                        // 200 breaks out of the switch and reaches the same
                                        // assignment as unmatched codes, so both give
                                        // imp_login_errorcode_200.
                                        case 200:
                                            break;
                                        case 201:
                                            return R.string.imp_login_errorcode_201;
                                        case 202:
                                            return R.string.imp_login_errorcode_202;
                                        case 203:
                                            return R.string.imp_login_errorcode_203;
                                        case 204:
                                            return R.string.imp_login_errorcode_204;
                                        case 205:
                                            return R.string.imp_login_errorcode_205;
                                        case 206:
                                            return R.string.imp_login_errorcode_206;
                                        case 207:
                                            return R.string.imp_login_errorcode_207;
                                        case 208:
                                            return R.string.imp_login_errorcode_208;
                                        case 209:
                                            return R.string.imp_login_errorcode_209;
                                        case 210:
                                            // Code 210 picks a different message when FIPS mode is
                                            // on.
                                            if (FipsUtils.isFipsMode()) {
                                                return R.string.tls_con_fail_message_fips;
                                            } else {
                                                return R.string.imp_login_errorcode_210;
                                            }
                                        default:
                                            // Each nested switch covers one range, first the 300s,
                                            // then the 400s, then 1001 to 1008, then 1200 to 1203;
                                            // a code missing from one range falls through default
                                            // into the next.
                                            switch (errorId) {
                                                case 300:
                                                    return R.string.imp_login_errorcode_300;
                                                case 301:
                                                    return R.string.imp_login_errorcode_301;
                                                case 302:
                                                    return R.string.imp_login_errorcode_302;
                                                case 303:
                                                    return R.string.imp_login_errorcode_303;
                                                case 304:
                                                // 306 shares the message for 304.
                                                case 306:
                                                    return R.string.imp_login_errorcode_304;
                                                case 305:
                                                    return R.string.imp_login_errorcode_305;
                                                default:
                                                    switch (errorId) {
                                                        case 400:
                                                            return R.string.imp_login_errorcode_400;
                                                        case 401:
                                                            return R.string.imp_login_errorcode_401;
                                                        case 402:
                                                            return R.string.imp_login_errorcode_402;
                                                        case 403:
                                                            return R.string.imp_login_errorcode_403;
                                                        default:
                                                            switch (errorId) {
                                                                case 1001:
                                                                case 1005:
                                                                    return resId;
                                                                case 1002:
                                                                    return R.string.service_discovery_errorcode_1002;
                                                                case 1003:
                                                                    return R.string.service_discovery_errorcode_1003;
                                                                case 1004:
                                                                    return R.string.service_discovery_errorcode_1004;
                                                                case 1006:
                                                                    return R.string.service_discovery_errorcode_1006;
                                                                case 1007:
                                                                    return R.string.service_discovery_errorcode_1007;
                                                                case 1008:
                                                                    return R.string.service_discovery_errorcode_1008;
                                                                default:
                                                                    switch (errorId) {
                                                                        // 1200 through 1203 share one message.
                                                                        case 1200:
                                                                        case 1201:
                                                                        case 1202:
                                                                        case 1203:
                                                                            return R.string.service_discovery_errorcode_1200;
                                                                        default:
                                                                            // Example: 999 matches no case in any range, leaves
                                                                            // the switch here, and the method returns
                                                                            // imp_login_errorcode_200.
                                                                            break lookup;
                                                                    }
                                                            }
                                                    }
                                            }
                                    }
                                    // Reached only by 200 and by codes no case matches; every
                                    // other case above returns early.
                                    resId = R.string.imp_login_errorcode_200;
                                } else {
                                    resId = R.string.teams_account_need_activation_hint;
                                }
                            } else {
                                resId = R.string.sso_errorcode_609;
                            }
                        } else {
                            resId = R.string.service_discovery_errorcode_1300;
                        }
                    } else {
                        resId = R.string.service_discovery_errorcode_1100;
                    }
                } else {
                    resId = R.string.service_discovery_errorcode_1011;
                }
            } else {
                resId = R.string.Jabber_version_errorcode_801;
            }
        } else {
            resId = R.string.imp_login_errorcode_1;
        }
        return resId;
    }

    public static String getErrorMessage(int errorId) {
        // The forced sign-out message is a format string whose argument is the
        // KEY_BLOCK_VERSION_UNDER setting, or the empty string when it has no value.
        if (errorId == SystemServiceEventCodes.JabberVersionOutofDateForcedSignout.swigValue()) {
            return JabberApplication.getApplication().getString(getErrorStringResId(errorId), new Object[]{JcfServiceManager.getInstance().getConfigManager().getConfig(JabberConfigKeys.KEY_BLOCK_VERSION_UNDER, "")});
        }
        // Every other code loads its string without format arguments.
        return JabberApplication.getApplication().getString(getErrorStringResId(errorId));
    }

    public static boolean isAuthenticationFailure(long errorCode) {
        // True for login code 201 and for the service discovery authentication failure code;
        // getErrorCode maps system service code 603 to 201, so that event counts too.
        return errorCode == 201 || errorCode == SystemServiceEventCodes.ServiceDiscoveryAuthenticationFailure.swigValue();
    }

    public static boolean isRecoverableError(long errorCode) {
        // Only the ten listed codes are recoverable; any other, including 201, gives false.
        return errorCode == 1001 || errorCode == 1003 || errorCode == 1005 || errorCode == 1006 || errorCode == 1007 || errorCode == 1 || errorCode == 200 || errorCode == 208 || errorCode == 300 || errorCode == 304;
    }

    // Maps system service event codes onto the login error codes used for messages.
    static long getErrorCode(ServiceEvent systemServiceEvent) {
        // Only events from the system service are remapped; events from other services keep their
        // code.
        if (systemServiceEvent.getServiceId() == SystemServiceIds.SystemService.swigValue()) {
            // The long code is cast to int for the switch. Example: system service code 605
            // becomes 208, 600 becomes 1, and 606 becomes 200.
            switch ((int) systemServiceEvent.getCode()) {
                case 400:
                case 500:
                case 601:
                case 602:
                case 605:
                    return 208;
                case 600:
                    return 1;
                case 603:
                    return 201;
                case 604:
                case 606:
                    return 200;
                default:
                    break;
            }
        }
        // Unlisted system service codes and all codes from other services pass through unchanged.
        return systemServiceEvent.getCode();
    }
}
