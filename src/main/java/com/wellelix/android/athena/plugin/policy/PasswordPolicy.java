/*
 * Reads one set of device password and security requirements from a PolicyConfig and holds them as
 * fixed numbers for PolicyEngine to push to the device and to report. Each setting sits under a
 * key made of a caller-given prefix plus a fixed suffix. Every numeric key goes through the same
 * steps in the constructor: fetch the string, skip it when empty so the field keeps 0, parse it,
 * reject negatives, and for the two time limits multiply by 1000. Any parse failure or negative
 * value stops construction with an SdkException naming the key, so no partly read object is
 * returned. The push message is stored as read, without checks.
 */
package com.wellelix.android.athena.plugin.policy;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

public class PasswordPolicy {
    /**
     * The config is kept, but the constructor reads everything up front and the getters never
     * consult it again.
     */
    final PolicyConfig config;
    /**
     * Each numeric field below stays 0 when its key holds an empty string, and that 0 is what the
     * getter hands to the engine for the device.
     */
    private int passwordQuality = 0;
    private int minimumPasswordLength = 0;
    /**
     * Once set, this holds 1000 times the configured figure, as does maximumPasswordAge; both are
     * long, so the product is computed in long arithmetic.
     */
    private long maximumInactivityTime = 0;
    private int maximumFailedPasswords = 0;
    private long maximumPasswordAge = 0;
    private int passwordHistoryLength = 0;
    private int storageEncryptionLevel = 0;
    private int minimumPasswordLetters = 0;
    private int minimumPasswordNumbers = 0;
    private int minimumPasswordSymbols = 0;
    private int minimumPasswordNonletter = 0;
    private int minimumPasswordUppercase = 0;
    private int minimumPasswordLowercase = 0;
    private int deviceCamerasDisabled = 0;
    private String notificationPushMessage = null;

    /**
     * All fifteen keys are read eagerly in the order of the fields, and the first bad one aborts
     * the rest.
     */
    PasswordPolicy(PolicyConfig config, String prefix) {
        this.config = config;
        try {
            // With prefix "p" this reads "p_minimum_password_quality"; every other key follows the
            // same prefix-plus-underscore pattern.
            String number = config.getString(prefix + "_minimum_password_quality");
            if (number.length() > 0) {
                // Quality is parsed by DevicePolicyAdapter rather than AppInfo.parseNumber, and no
                // negative check is applied to its result here.
                passwordQuality = DevicePolicyAdapter.parsePasswordQuality(number);
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException, NumberFormatException included, becomes an
            // SdkException whose message names only the key, not the offending value.
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_quality");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_length");
            if (number.length() > 0) {
                minimumPasswordLength = AppInfo.parseNumber(number);
                // A negative count is rejected by throwing NumberFormatException, which the catch
                // below turns into the same SdkException as a parse failure, so both cases give
                // one message.
                if (minimumPasswordLength < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_length");
        }
        try {
            String number = config.getString(prefix + "_maximum_inactivity_time");
            if (number.length() > 0) {
                maximumInactivityTime = AppInfo.parseNumber(number);
                // The sign is checked before scaling, so the check sees the configured figure
                // itself.
                if (maximumInactivityTime < 0) {
                    throw new NumberFormatException();
                }
                // Scales the configured figure by 1000: a value of 300 is stored as 300000, and
                // that scaled number is what getMaximumInactivityTime returns.
                maximumInactivityTime = 1000L * maximumInactivityTime;
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_maximum_inactivity_time");
        }
        try {
            String number = config.getString(prefix + "_maximum_failed_passwords");
            if (number.length() > 0) {
                maximumFailedPasswords = AppInfo.parseNumber(number);
                if (maximumFailedPasswords < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_maximum_failed_passwords");
        }
        try {
            String number = config.getString(prefix + "_maximum_password_age");
            if (number.length() > 0) {
                maximumPasswordAge = AppInfo.parseNumber(number);
                if (maximumPasswordAge < 0) {
                    throw new NumberFormatException();
                }
                // Same scaling as the inactivity time: a configured 86400 is stored as 86400000.
                maximumPasswordAge = 1000L * maximumPasswordAge;
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_maximum_password_age");
        }
        try {
            String number = config.getString(prefix + "_password_history_length");
            if (number.length() > 0) {
                passwordHistoryLength = AppInfo.parseNumber(number);
                if (passwordHistoryLength < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_password_history_length");
        }
        try {
            String number = config.getString(prefix + "_storage_encryption_level");
            if (number.length() > 0) {
                // The storage encryption level is parsed like the counts, so only its sign is
                // checked here.
                storageEncryptionLevel = AppInfo.parseNumber(number);
                if (storageEncryptionLevel < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_storage_encryption_level");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_letters");
            if (number.length() > 0) {
                minimumPasswordLetters = AppInfo.parseNumber(number);
                if (minimumPasswordLetters < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_letters");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_numbers");
            if (number.length() > 0) {
                minimumPasswordNumbers = AppInfo.parseNumber(number);
                if (minimumPasswordNumbers < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_numbers");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_symbols");
            if (number.length() > 0) {
                minimumPasswordSymbols = AppInfo.parseNumber(number);
                if (minimumPasswordSymbols < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_symbols");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_nonletter");
            if (number.length() > 0) {
                minimumPasswordNonletter = AppInfo.parseNumber(number);
                if (minimumPasswordNonletter < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_nonletter");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_uppercase");
            if (number.length() > 0) {
                minimumPasswordUppercase = AppInfo.parseNumber(number);
                if (minimumPasswordUppercase < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_uppercase");
        }
        try {
            String number = config.getString(prefix + "_minimum_password_lowercase");
            if (number.length() > 0) {
                minimumPasswordLowercase = AppInfo.parseNumber(number);
                if (minimumPasswordLowercase < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_minimum_password_lowercase");
        }
        try {
            String number = config.getString(prefix + "_device_cameras_disabled");
            if (number.length() > 0) {
                // Kept as a number rather than a boolean; any non-negative value is accepted and
                // returned unchanged.
                deviceCamerasDisabled = AppInfo.parseNumber(number);
                if (deviceCamerasDisabled < 0) {
                    throw new NumberFormatException();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SdkException("Invalid Value: " + prefix + "_device_cameras_disabled");
        }
        // Unlike the numeric keys, this value is neither trimmed nor checked; PolicyEngine treats
        // an empty string as having no message.
        notificationPushMessage = config.getString(prefix + "_notification_push_message");
    }

    public int getPasswordQuality() {
        return passwordQuality;
    }

    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }

    /**
     * Returns the value already multiplied by 1000 in the constructor, not the configured figure.
     */
    public long getMaximumInactivityTime() {
        return maximumInactivityTime;
    }

    public int getMaximumFailedPasswords() {
        return maximumFailedPasswords;
    }

    /**
     * Likewise returns the scaled age, 1000 times the configured figure.
     */
    public long getMaximumPasswordAge() {
        return maximumPasswordAge;
    }

    public int getPasswordHistoryLength() {
        return passwordHistoryLength;
    }

    public int getStorageEncryptionLevel() {
        return storageEncryptionLevel;
    }

    public int getMinimumPasswordLetters() {
        return minimumPasswordLetters;
    }

    public int getMinimumPasswordNumbers() {
        return minimumPasswordNumbers;
    }

    public int getMinimumPasswordSymbols() {
        return minimumPasswordSymbols;
    }

    public int getMinimumPasswordNonletter() {
        return minimumPasswordNonletter;
    }

    public int getMinimumPasswordUppercase() {
        return minimumPasswordUppercase;
    }

    public int getMinimumPasswordLowercase() {
        return minimumPasswordLowercase;
    }

    public int getDeviceCamerasDisabled() {
        return deviceCamerasDisabled;
    }

    public String getNotificationPushMessage() {
        return notificationPushMessage;
    }

}
