// Stand-in for the host platform's Prometheus metrics base class: builds collectors named talsatra_<subsystem>_<name>.
package com.appiancorp.monitoring.prometheus.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.SimpleCollector;

public abstract class ServiceMetricsCollector {
  private static final String NAMESPACE = "talsatra";
  /** Collectors registered with the default registry, by full name, so a second build returns the first. */
  private static final Map<String, SimpleCollector<?>> REGISTERED = new ConcurrentHashMap<>();

  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Gauge buildGauge(String name, String help, String... labelNames) {
    return register(name, Gauge.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help)
        .labelNames(labelNames).create());
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labelNames) {
    return register(name, Histogram.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help)
        .buckets(buckets).labelNames(labelNames).create());
  }

  protected Counter buildCounterOld(String name, String help, String... labelNames) {
    return register(name, Counter.build().namespace(NAMESPACE).subsystem(subsystem).name(name).help(help)
        .labelNames(labelNames).create());
  }

  @SuppressWarnings("unchecked")
  private <C extends SimpleCollector<?>> C register(String name, C collector) {
    String fullName = NAMESPACE + "_" + subsystem + "_" + name;
    SimpleCollector<?> registered = REGISTERED.computeIfAbsent(fullName, key -> {
      try {
        collector.register(CollectorRegistry.defaultRegistry);
      } catch (IllegalArgumentException alreadyRegistered) {
        // Registered by someone else under the same name: keep this one unregistered but usable.
      }
      return collector;
    });
    return collector.getClass().isInstance(registered) ? (C) registered : collector;
  }
}
