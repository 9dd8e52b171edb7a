/*
 * Payload carried on the download topic, naming a vendor job to fetch results for together with
 * the internal job id. Equality, hash and text form all use only vendor and vendorJobId, so the
 * internal job id never decides whether two tokens match.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.appiancorp.documentunderstanding.persistence.Vendor;

import java.util.Objects;

/**
 * Represents a Job that OCR Vendor's are about to finish processing.
 * @see com.talsatra.kafka.RegisteredKafkaTopic
 * @see com.talsatra.documentunderstanding.queue.kafka.DownloadKafkaTopic
 */
@SuppressWarnings("squid:S1068")
public class DownloadMessageToken extends RetryableToken {
    private Long talsatraJobId;
    private Vendor vendor;
    private String vendorJobId;

    public DownloadMessageToken(final Vendor vendor,
                                final String vendorJobId,
                                final Long talsatraJobId){
        this.talsatraJobId = talsatraJobId;
        this.vendor = vendor;
        this.vendorJobId = vendorJobId;
    }


    /**
     * No-argument constructor leaves every field null; values are then supplied through the
     * setters.
     */
    DownloadMessageToken(){}

    public Vendor getVendor()
    {
        return vendor;
    }

    public void setVendor(final Vendor vendor)
    {
        this.vendor = vendor;
    }

    public String getVendorJobId()
    {
        return vendorJobId;
    }

    public void setVendorJobId(final String vendorJobId)
    {
        this.vendorJobId = vendorJobId;
    }

    public Long getTalsatraJobId()
    {
        return talsatraJobId;
    }

    public void setTalsatraJobId(final Long talsatraJobId)
    {
        this.talsatraJobId = talsatraJobId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final DownloadMessageToken that = (DownloadMessageToken)o;
        // vendor is compared with ==. For example, tokens (V, "j1", 5) and (V, "j1", 9) are equal
        // even though the talsatraJobId differs, so a hash set keeps only one of them.
        return this.getVendor() == that.getVendor() && Objects.equals(this.getVendorJobId(), that.getVendorJobId());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping equal tokens in the same
        // bucket.
        return Objects.hash(this.getVendor(), this.getVendorJobId());
    }

    @Override
    public String toString()
    {
        // Leaves out talsatraJobId, so log lines built from this show only vendor and vendorJobId.
        return "DownloadMessageToken{"
               + "vendor='" + vendor + '\''
               + ", vendorJobId='" + vendorJobId + '\''
               + '}';
    }
}
