/*
 * Shared constants and callback types: a cache key for stored push data, integer result codes, and
 * listener interfaces for plain success or failure and for a string response.
 */
package com.calsatra.gapps.core;

public class Config {
    /**
     * Push.receiveNotification reads the JSON stored under this key and clears it.
     */
    public static final String CACHE_KEY_PUSH_EXTRAS = "push_extras";

    /**
     * Codes fall into groups: 0 for success, small negatives for failures, the -1000 range for
     * transport errors, 10001 upward for GPGS results, and 100, 200 and 201 as server response
     * values.
     */
    public interface EResponseCode {
        public static final int EResponseCodeOK    = 0;

        public static final int EResponseCodeFail  = -1;
        public static final int EResponseCodeError = -2;

        public static final int EResponseCodeNetworkError  = -1000;
        public static final int EResponseCodeRequestError  = -1001;
        public static final int EResponseCodeResponseError = -1002;

        public static final int EResponseCodeGPGSReconnectRequired = 10001;
        public static final int EResponseCodeGPGSSignInFailed      = 10002;
        public static final int EResponseCodeGPGSLicenseFailed     = 10003;
        public static final int EResponseCodeGPGSAppMisconfigured  = 10004;
        public static final int EResponseCodeGPGSLeftRoom          = 10005; // mean left room

        /**
         * Same value as EResponseCodeOK, so a comparison against 0 cannot tell a cancel from
         * success.
         */
        public static final int EResponseCodeGPGSCanceled = 0;

        public static final int EResponseCodeResponseOK            = 200;
        public static final int EResponseCodeResponseAlreadyLinked = 201;
        public static final int EResponseCodeBlockUser            = 100;
    };

    public interface GPCommonListener {
        void didFailed();
        void didSuccessed();
    };

    public interface GPCommonResopnseListener {
        void didReceivedResponse(String result);
    };
}
