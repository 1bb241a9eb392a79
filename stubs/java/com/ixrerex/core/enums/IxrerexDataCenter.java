// Stand-in for com.ixrerex.core.enums.IxrerexDataCenter of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.enums;

/**
 * Where the scans are processed.
 */
public enum IxrerexDataCenter {
    EU
}
