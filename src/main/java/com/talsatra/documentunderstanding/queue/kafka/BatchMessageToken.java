/*
 * Mutable token carried on the poll topic. It names a vendor job and optionally the batch it
 * belongs to, and inherits a retry count from RetryableToken, which BatchQueueManager reads for
 * metrics and expiry checks. The no-argument constructor lets the JSON serializer fill the fields
 * through setters. Equality and hashing deliberately leave out batchId.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.appiancorp.documentunderstanding.persistence.Vendor;

import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class BatchMessageToken extends RetryableToken {
    /**
     * May be null; BatchQueueManager then resolves the batch as the latest one for vendorJobId.
     */
    private Long batchId;
    private Vendor vendor;
    private String vendorJobId;
    private Long talsatraJobId;

    public BatchMessageToken(Long batchId, Vendor vendor, String vendorJobId, Long talsatraJobId) {
        this.batchId = batchId;
        this.vendor = vendor;
        this.vendorJobId = vendorJobId;
        this.talsatraJobId = talsatraJobId;
    }

    //Jackson needs an empty constructor in order to create an instance.
    //This is here for that purpose in deserializing messages
    BatchMessageToken() {

    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getVendorJobId() {
        return vendorJobId;
    }

    public void setVendorJobId(String vendorJobId) {
        this.vendorJobId = vendorJobId;
    }

    /**
     * Still read by equals and hashCode.
     */
    @Deprecated
    public Long getTalsatraJobId() {
        return talsatraJobId;
    }

    public void setTalsatraJobId(Long talsatraJobId) {
        this.talsatraJobId = talsatraJobId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BatchMessageToken that = (BatchMessageToken) o;
        // batchId is not compared, so two tokens that differ only in batch are equal. Vendor is
        // compared by reference with ==.
        return getRetryCount() == that.getRetryCount() &&
                getVendor() == that.getVendor() &&
                Objects.equals(getVendorJobId(), that.getVendorJobId()) &&
                Objects.equals(getTalsatraJobId(), that.getTalsatraJobId());
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, which keeps hashing consistent with
        // equality.
        return Objects.hash(getVendor(), getVendorJobId(), getTalsatraJobId(), getRetryCount());
    }

}
