/*
 * Holds the number of shards, which reads as zero when unset.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public class ShardInfo {
  private int shardCount;

  public int getShardCount() {
    return shardCount;
  }
}
