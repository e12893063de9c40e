/*
 * Gives read-only access to a Properties object: each getter looks up one fixed key, so the
 * wrapped object must not be null.
 */
package com.cx.albumxpressnewlib;

import java.util.Properties;

/** The saved settings (setting.properties in the files dir); a missing key reads "". */
public class SettingPreferenceInfo {
    /**
     * Kept by reference, not copied, so later changes to the same Properties show through the
     * getters.
     */
    private Properties mProperties;

    public SettingPreferenceInfo(Properties theProperties) {
        mProperties = theProperties;
    }

    /**
     * RegistrationActivity stores "true" under this key; any other text is returned as stored.
     */
    public String getmRegistration() { return mProperties.getProperty("registration", ""); }
    public String getmProfileName() { return mProperties.getProperty("reg_name", ""); }
    public String getmProfileEMail() { return mProperties.getProperty("reg_email", ""); }
    public String getmProfileMobile() { return mProperties.getProperty("reg_mobile", ""); }
    public String getmProfileCountry() { return mProperties.getProperty("reg_country", ""); }
    public String getmDownloadType() { return mProperties.getProperty("download_type", ""); }
    public String getmCouponCodeName() { return mProperties.getProperty("coupon_code_name", ""); }
    public String getmCouponCodeEmail() { return mProperties.getProperty("coupon_code_email", ""); }
    public String getmCouponCodeMobile() { return mProperties.getProperty("coupon_code_mobile", ""); }
    public String getmNotificationJsonString() { return mProperties.getProperty("notification_json", ""); }
}
