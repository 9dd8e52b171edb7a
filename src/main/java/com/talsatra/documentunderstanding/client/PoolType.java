/*
 * Lists the connection pools a client can be built for, each tied to a vendor. Vision and storage
 * pools of one API version share a vendor, and DEFAULT uses the no-argument constructor, which
 * assigns Vendor.DEBUG.
 */
package com.talsatra.documentunderstanding.client;

import com.appiancorp.documentunderstanding.persistence.Vendor;

public enum PoolType {
    GOOGLE_V1BETA2_VISION(Vendor.GOOGLE),
    GOOGLE_V1BETA2_STORAGE(Vendor.GOOGLE),
    GOOGLE_V1BETA3_VISION(Vendor.GOOGLE_V1BETA3),
    GOOGLE_V1BETA3_STORAGE(Vendor.GOOGLE_V1BETA3),
    GOOGLE_V1_VISION(Vendor.GOOGLE_V1),
    GOOGLE_V1_STORAGE(Vendor.GOOGLE_V1),
    GOOGLE_SCOPED_CREDS_GEN(Vendor.GOOGLE),
    TALSATRA_ML(Vendor.TALSATRA_ML),
    DEFAULT();

    private final Vendor vendor;

    PoolType(Vendor vendor) {
        this.vendor = vendor;
    }

    PoolType() {
        this.vendor = Vendor.DEBUG;
    }

    public Vendor getVendor() {
        return vendor;
    }
}
