// Stand-in for com.ixrerex.core.exceptions.PlatformNotSupportedException of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.exceptions;

/**
 * Thrown when the scan cannot run on this device.
 */
public class PlatformNotSupportedException extends Exception {
}
