/*
 * Stand-in for the phone's vendor framework: the password policy of one container, read live from
 * the policy the container service enforces.
 */
package com.sec.enterprise.knox;

import android.content.ComponentName;

import com.sec.knox.container.ContainerPolicy;

/**
 * Reads each value from ContainerPolicy.get on every call, so a test's later field changes show at
 * once.
 */
public class ContainerPasswordPolicy {
    private final int mContainerId;

    ContainerPasswordPolicy(int containerId) {
        mContainerId = containerId;
    }

    public int getMaximumTimeToLock(ComponentName admin) {
        return ContainerPolicy.get(mContainerId).maximumTimeToLock;
    }

    public int getMinimumCharacterChangeLength() {
        return ContainerPolicy.get(mContainerId).minimumCharacterChangeLength;
    }

    public int getMaximumCharacterOccurences() {
        return ContainerPolicy.get(mContainerId).maximumCharacterOccurences;
    }

    public int getMaximumCharacterSequenceLength() {
        return ContainerPolicy.get(mContainerId).maximumCharacterSequenceLength;
    }

    public int getMaximumNumericSequenceLength() {
        return ContainerPolicy.get(mContainerId).maximumNumericSequenceLength;
    }

    public boolean isPasswordVisibilityEnabled() {
        return ContainerPolicy.get(mContainerId).passwordVisibilityEnabled;
    }
}
