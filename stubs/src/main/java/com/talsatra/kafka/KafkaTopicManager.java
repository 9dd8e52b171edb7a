// Stand-in for the host platform's Kafka topic manager: an in-memory Kafka with one partition per topic.
package com.talsatra.kafka;

import com.appiancorp.common.monitoring.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;

/**
 * Topics are the {@link RegisteredKafkaTopic} beans of the context; a message is stored as the bytes
 * its topic's handler makes of it, with the time it was appended. Each registered consumer runs on
 * its own daemon thread (started once the context is refreshed) and reads from its group's
 * committed offset: it polls up to maxPollRecords records, asks the processor how many to take,
 * decodes those, calls processMessages and commits the count it returns. A poll that keeps
 * throwing is retried, then dead-lettered and committed.
 */
public class KafkaTopicManager implements SmartLifecycle, AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaTopicManager.class);
  private static final int MAX_PROCESSING_ATTEMPTS = 3;
  private static final long IDLE_WAIT_MS = 1000;

  private final ObjectProvider<RegisteredKafkaTopic<?>> registeredTopics;
  private final Map<String, Topic> topics = new ConcurrentHashMap<>();
  private final List<Consumer<?>> consumers = new CopyOnWriteArrayList<>();
  private static final long STOP_WAIT_MS = 5000;
  private volatile boolean running;

  public KafkaTopicManager(ObjectProvider<RegisteredKafkaTopic<?>> registeredTopics) {
    this.registeredTopics = registeredTopics;
  }

  @SuppressWarnings("unchecked")
  public void sendMessage(Object token, String topicName) {
    Topic topic = topic(topicName);
    if (!topic.handler.getSupportedMessageType().isInstance(token)) {
      throw new IllegalArgumentException("Topic " + topicName + " does not take a " + token);
    }
    topic.append(((KafkaMessageHandler<Object>) topic.handler).toKafkaMessageValue(token));
  }

  public <T> void registerQueueConsumer(String topicName, String metricsTopicName, int maxPollRecords,
      LongSupplier countHighWaterMark, DoubleSupplier processingTimeHighWaterMarkMs,
      KafkaMetricsCollector metricsCollector, KafkaConsumerProcessor<T> processor, String consumerGroup) {
    Consumer<T> consumer = new Consumer<>(topicName, metricsTopicName, Math.max(1, maxPollRecords), countHighWaterMark,
        processingTimeHighWaterMarkMs, metricsCollector, processor, consumerGroup);
    synchronized (consumers) {
      // Kafka lets several consumers share a group on one topic; here a second consumer for the
      // same topic and group is refused.
      if (consumers.stream().anyMatch(c -> c.topicName.equals(topicName) && c.group.equals(consumerGroup))) {
        throw new IllegalStateException("Group " + consumerGroup + " already consumes " + topicName);
      }
      consumers.add(consumer);
      if (running) {
        consumer.start();
      }
    }
  }

  private Topic topic(String topicName) {
    return topics.computeIfAbsent(topicName, name -> registeredTopics.stream()
        .filter(registered -> name.equals(registered.getTopicName()))
        .findFirst()
        .map(registered -> new Topic(name, registered.getMessageHandler()))
        .orElseThrow(() -> new IllegalArgumentException("Unknown Kafka topic " + name)));
  }

  @Override
  public void start() {
    synchronized (consumers) {
      running = true;
      consumers.forEach(Consumer::start);
    }
  }

  @Override
  public void stop() {
    synchronized (consumers) {
      running = false;
      consumers.forEach(Consumer::stop);
    }
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public void close() {
    stop();
  }

  private record Entry(byte[] value, long timestamp) {
  }

  private static final class Topic {
    private final String name;
    private final KafkaMessageHandler<?> handler;
    /**
     * Records stay in this list for the life of the manager and are never removed, unlike Kafka,
     * whose brokers keep them on disk and delete them after their retention time.
     */
    private final List<Entry> entries = new ArrayList<>();

    Topic(String name, KafkaMessageHandler<?> handler) {
      this.name = name;
      this.handler = handler;
    }

    synchronized void append(byte[] value) {
      entries.add(new Entry(value, System.currentTimeMillis()));
      notifyAll();
    }

    synchronized long size() {
      return entries.size();
    }

    /** Records from the offset on, at most max of them; waits up to waitMs for one when there is none. */
    synchronized List<ConsumerRecord<Void, byte[]>> poll(long offset, int max, long waitMs) throws InterruptedException {
      if (offset >= entries.size()) {
        wait(waitMs);
      }
      List<ConsumerRecord<Void, byte[]>> records = new ArrayList<>();
      for (long o = offset; o < entries.size() && records.size() < max; o++) {
        Entry entry = entries.get((int) o);
        // Every record is put in partition 0, with a null key and a key size of -1, unlike a Kafka
        // topic, which may have many partitions.
        records.add(new ConsumerRecord<>(name, 0, o, entry.timestamp(), TimestampType.LOG_APPEND_TIME, -1,
            entry.value().length, null, entry.value(), new RecordHeaders(), Optional.empty()));
      }
      return records;
    }
  }

  private final class Consumer<T> implements Runnable {
    private final String topicName;
    private final String metricsTopicName;
    private final int maxPollRecords;
    private final LongSupplier countHighWaterMark;
    private final DoubleSupplier processingTimeHighWaterMarkMs;
    private final KafkaMetricsCollector metrics;
    private final KafkaConsumerProcessor<T> processor;
    private final String group;
    /**
     * The group's offset lives only in this object and starts at 0, so a newly registered group
     * reads the topic from its first record. Kafka keeps group offsets in the broker and by
     * default starts a new group at the latest record.
     */
    private long committedOffset;
    private int failedAttempts;
    private Thread thread;

    Consumer(String topicName, String metricsTopicName, int maxPollRecords, LongSupplier countHighWaterMark,
        DoubleSupplier processingTimeHighWaterMarkMs, KafkaMetricsCollector metrics, KafkaConsumerProcessor<T> processor,
        String group) {
      this.topicName = topicName;
      this.metricsTopicName = metricsTopicName;
      this.maxPollRecords = maxPollRecords;
      this.countHighWaterMark = countHighWaterMark;
      this.processingTimeHighWaterMarkMs = processingTimeHighWaterMarkMs;
      this.metrics = metrics;
      this.processor = processor;
      this.group = group;
    }

    void start() {
      if (thread == null || !thread.isAlive()) {
        thread = new Thread(this, "kafka-" + group);
        thread.setDaemon(true);
        thread.start();
      }
    }

    /** Lets the work in hand finish (the loop ends once running is false), then interrupts what is left. */
    void stop() {
      if (thread != null) {
        try {
          thread.join(STOP_WAIT_MS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        thread.interrupt();
      }
    }

    @Override
    public void run() {
      while (running && !Thread.currentThread().isInterrupted()) {
        try {
          pollOnce();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
          // The host's consumer would die here and be created again from the committed offset.
          LOG.error("Kafka consumer of {} ({}) failed; recreating it", topicName, group, e);
          metrics.incrementConsumerRecreation(metricsTopicName);
          pause(IDLE_WAIT_MS);
        }
      }
    }

    private void pollOnce() throws InterruptedException {
      Topic topic = topic(topicName);
      // Each poll starts again at the committed offset, so records that were polled but not
      // committed come back on the next poll. A Kafka consumer's position moves past what it has
      // fetched.
      List<ConsumerRecord<Void, byte[]>> records = topic.poll(committedOffset, maxPollRecords, IDLE_WAIT_MS);
      long inQueue = topic.size() - committedOffset;
      metrics.recordNumberInQueueMetric(inQueue, metricsTopicName);
      if (inQueue > countHighWaterMark.getAsLong()) {
        LOG.warn("Kafka topic {} has {} messages waiting for group {}", topicName, inQueue, group);
      }
      if (records.isEmpty()) {
        return;
      }
      int count = Math.min(processor.getNumberOfRecordsToProcess(records), records.size());
      if (count <= 0) {
        Thread.sleep(processor.timeToPauseOnEmptyProcessList(records));
        return;
      }
      List<T> messages = decode(topic, records.subList(0, count));
      Stopwatch stopwatch = new Stopwatch();
      int toCommit;
      try {
        toCommit = Math.max(0, Math.min(processor.processMessages(messages), count));
        failedAttempts = 0;
      } catch (RuntimeException e) {
        if (++failedAttempts < MAX_PROCESSING_ATTEMPTS) {
          LOG.warn("Kafka consumer of {} failed to process {} messages (attempt {})", topicName, count, failedAttempts, e);
          Thread.sleep(KafkaConsumerProcessor.DEFAULT_TIME_TO_PAUSE_MS);
          return;
        }
        LOG.error("Kafka consumer of {} gives up on {} messages and dead-letters them", topicName, count, e);
        failedAttempts = 0;
        processor.onDeadLetteringDataItems(messages);
        toCommit = count;
      } finally {
        metrics.recordLatency(stopwatch, metricsTopicName);
        double seconds = metrics.recordCurrentTimeSpentProcessing(stopwatch, metricsTopicName);
        if (seconds * 1000 > processingTimeHighWaterMarkMs.getAsDouble()) {
          LOG.warn("Kafka consumer of {} spent {} s processing {} messages", topicName, seconds, count);
        }
      }
      committedOffset += toCommit;
      if (toCommit == 0) {
        Thread.sleep(processor.timeToPauseOnEmptyProcessList(records));
      }
    }

    private List<T> decode(Topic topic, List<ConsumerRecord<Void, byte[]>> records) {
      List<T> messages = new ArrayList<>(records.size());
      for (ConsumerRecord<Void, byte[]> record : records) {
        T message = null;
        try {
          message = processor.getSupportedMessageType().cast(topic.handler.fromKafkaMessageValue(record.value()));
        } catch (RuntimeException e) {
          LOG.error("Cannot decode the message at offset {} of {}", record.offset(), topicName, e);
        }
        messages.add(message);
      }
      return messages;
    }

    private void pause(long millis) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
