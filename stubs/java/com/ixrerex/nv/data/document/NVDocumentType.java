// Stand-in for com.ixrerex.nv.data.document.NVDocumentType of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv.data.document;

public enum NVDocumentType {
    DRIVER_LICENSE
}
