/*
 * Part of the stand-in for the phone's vendor framework (no vendor counterpart): the password
 * policy an administrator set for each container. The container service stand-in enforces it and
 * ContainerPasswordPolicy reports it; tests set its fields. 0 means "no requirement".
 */
package com.sec.knox.container;

import android.app.admin.DevicePolicyManager;

import java.util.HashMap;
import java.util.Map;

public class ContainerPolicy {
    private static final Map<Integer, ContainerPolicy> sPolicies = new HashMap<Integer, ContainerPolicy>();

    public int minimumLength;
    public int minimumLetters;
    public int minimumNumeric;
    public int minimumLowerCase;
    public int minimumUpperCase;
    public int minimumSymbols;
    public int minimumNonLetter;
    /** A DevicePolicyManager.PASSWORD_QUALITY_* value. */
    public int quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    public int maximumFailedPasswordsForWipe;
    public int maximumFailedPasswordsForDisable;
    /** Idle time in milliseconds after which an active container locks. */
    public int maximumTimeToLock;
    public int minimumCharacterChangeLength;
    public int maximumCharacterOccurences;
    public int maximumCharacterSequenceLength;
    public int maximumNumericSequenceLength;
    public boolean passwordVisibilityEnabled = true;

    public static synchronized ContainerPolicy get(int containerId) {
        ContainerPolicy policy = sPolicies.get(containerId);
        if (policy == null) {
            policy = new ContainerPolicy();
            sPolicies.put(containerId, policy);
        }
        return policy;
    }

    /** Back to no policy, as on a fresh device. */
    public static synchronized void reset() {
        sPolicies.clear();
    }
}
