/*
 * Holds a shard count, which reads as 0 when unset.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public class ShardInfo {

  private int shardCount;

  public int getShardCount() {
    return shardCount;
  }

}
