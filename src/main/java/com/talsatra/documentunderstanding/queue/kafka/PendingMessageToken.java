/*
 * Carries a job id, its vendor and a processor id through the pending topic as JSON; each setter
 * returns the token itself, so calls can be chained.
 */
package com.talsatra.documentunderstanding.queue.kafka;

import com.appiancorp.documentunderstanding.persistence.Vendor;

import java.util.Objects;

public class PendingMessageToken implements DocExtractMessageToken {

  //No-arg constructor used for JSON deserialization
  PendingMessageToken() {
  }

  /**
   * Fields are not final because the no-arg constructor leaves them null for Gson to fill in after
   * construction.
   */
  private Vendor vendor;
  private Long talsatraJobId;
  private String processorId;

  public PendingMessageToken(final Vendor vendor,
                             final Long talsatraJobId,
                             final String processorId) {
    this.vendor = vendor;
    this.talsatraJobId = talsatraJobId;
    this.processorId = processorId;
  }

  public Vendor getVendor() {
    return vendor;
  }

  public Long getTalsatraJobId() {
    return talsatraJobId;
  }

  public String getProcessorId() {
    return processorId;
  }

  public PendingMessageToken setVendor(final Vendor vendor) {
    this.vendor = vendor;
    return this;
  }

  public PendingMessageToken setTalsatraJobId(final Long talsatraJobId) {
    this.talsatraJobId = talsatraJobId;
    return this;
  }

  public PendingMessageToken setProcessorId(final String processorId) {
    this.processorId = processorId;
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // token.
    if (o == null || getClass() != o.getClass()) {return false;}
    final PendingMessageToken that = (PendingMessageToken) o;
    // Vendor is an enum compared with ==, while the job id and processor id go through
    // Objects.equals, so two tokens holding null in the same field still match. hashCode uses the
    // same three fields, so tokens that are equal also hash alike.
    return getVendor() == that.getVendor() &&
      Objects.equals(getTalsatraJobId(), that.getTalsatraJobId()) &&
      Objects.equals(getProcessorId(), that.getProcessorId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getVendor(), getTalsatraJobId(), getProcessorId());
  }

  @Override
  public String toString() {
    return "PendingMessageToken{" +
      "vendor=" + vendor +
      ", talsatraJobId=" + talsatraJobId +
      ", processorId=" + processorId +
      '}';
  }
}
