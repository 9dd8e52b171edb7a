/*
 * One-time startup migration that makes sure a Google form extraction setup has a processor ID. It
 * runs from @PostConstruct inside the supplied admin context and checks the version-1 migration
 * flag first. If Google is not configured or an ID is already set, it finishes at once. Otherwise
 * it resolves a processor ID and saves it as administrator. Each failure path logs, records a
 * product metric and returns false, leaving the flag unset so a later startup tries again.
 */
package com.talsatra.documentunderstanding.migrations;

import com.talsatra.documentunderstanding.google.ProcessorIdResolutionException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.common.initialize.MigrationFlagData;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.expr.portable.string.Strings;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suite.cfg.adminconsole.AdministeredConfiguration;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.DocumentExtractionOcrProperties;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.contracts.documentextraction.IxProcessorIdResolverFactory;
import com.appiancorp.suiteapi.common.exceptions.TalsatraException;

import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DocumentExtractionGoogleV1Migration {
  public static final String MIGRATION_KEY = "DocumentExtractionGoogleProcessorMigration";
  private static final Logger LOG = Logger.getLogger(DocumentExtractionGoogleV1Migration.class);

  private final DocumentExtractionConfiguration documentExtractionConfiguration;
  private final IxProcessorIdResolverFactory processorIdResolverFactory;
  private final MigrationFlagData<Integer> migrationFlag;
  private final Consumer<Runnable> adminContextRunner;


  public DocumentExtractionGoogleV1Migration(final DocumentExtractionConfiguration documentExtractionConfiguration,
                                             final IxProcessorIdResolverFactory processorIdResolverFactory,
                                             final MigrationFlagData<Integer> migrationFlag,
                                             final Consumer<Runnable> adminContextRunner) {
    this.documentExtractionConfiguration = documentExtractionConfiguration;
    this.processorIdResolverFactory = processorIdResolverFactory;
    this.migrationFlag = migrationFlag;
    this.adminContextRunner = adminContextRunner;
  }

  @PostConstruct
  public void migrate() {
    // Spring calls this once the bean is built, so the migration runs during context startup,
    // wrapped by the injected admin runner.
    adminContextRunner.accept(DocumentExtractionGoogleV1Migration.this::migrateUnderContext);
  }

  private void migrateUnderContext() {
    try {
      // Version 1 is both checked and set, so a successful run is never repeated.
      if (!migrationFlag.hasMigrationOccurred(1)) {
        boolean success;
        try {
          // Any exception, including the RuntimeException rethrown by createProcessor, is caught
          // here and counted as unexpectedException instead of stopping startup.
          success = doMigration();
        } catch (Exception e) {
          LOG.error("UNEXPECTED MIGRATION EXCEPTION", e);
          ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.unexpectedException");
          success = false;
        }
        // The flag is written only on success, so each failure path leaves the migration pending.
        if (success) {
          this.migrationFlag.setMigrationOccurred(1);
        }
      }
    } catch (TalsatraException e) {
      // Flag read or write errors are wrapped unchecked and propagate out of the @PostConstruct
      // method, which fails bean initialization.
      throw new RuntimeException(e);
    }
  }

  private Boolean doMigration() {
    LOG.info("Beginning Document Extraction Google V1 migration.");
    // This path records no metric, unlike the already-configured success below.
    if (!googleIsConfigured()) {
      LOG.info("Google form extraction not configured. Completing migration.");
      return true;
    }
    LOG.info("Google form extraction is configured.");
    if (googleProcessorSet()) {
      LOG.info("Processor ID is set. Completing migration.");
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.success.processorAlreadyConfigured");
      return true;
    }
    LOG.info("Processor is not set.");

    // Reaching here means Google is configured but the stored processor ID is blank.
    return createProcessor();
  }

  @NotNull
  private Boolean createProcessor() {
    final AdministeredConfiguration config = documentExtractionConfiguration.getAdministeredConfiguration();

    final ProcessorIdResolver processorIdResolver;
    try {
      // The cast sits inside the Throwable catch, so a ClassCastException or any error from the
      // factory is reported as getClientError and returns false.
      processorIdResolver = processorIdResolverFactory.create(
        (DocumentExtractionOcrProperties) config.getValue(DocumentExtractionConfiguration.DOCUMENT_EXTRACTION_CONFIGURATIONS_PROPERTY));
    } catch (Throwable e) {
      LOG.error("Failed to get document processor client.", e);
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.getClientError");
      return false;
    }

    LOG.info("Creating processor.");

    final String processorId;
    try {
      // The current stored value is passed in, which is blank at this point because
      // googleProcessorSet returned false.
      processorId = processorIdResolver.resolveProcessorId(config.getValue(DocumentExtractionConfiguration.GOOGLE_PROCESSOR_ID_PROPERTY));
    } catch (ProcessorIdResolutionException e) {
      switch (e.getType()) {
        case IO:
          LOG.error("Failed to connect to Google.", e);
          ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.createProcessorIOException");
          return false;
        case LIST_PROCESSORS:
          LOG.error("Encountered an error when trying to list processors. " +
            "Ensure the provided Google credentials have the permission, \"documentai.processors.list\"", e);
          ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.listProcessorException");
          return false;
        case CREATE_PROCESSOR:
          LOG.error("Encountered an error when trying to create a processor. " +
            "Ensure the provided Google credentials have the permission, \"documentai.processors.create\"", e);
          ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.createProcessorException");
          return false;
        default:
          // Any other error type is rethrown unchecked and ends up counted as unexpectedException
          // by migrateUnderContext.
          throw new RuntimeException(e);
      }
    }

    LOG.info("Processor created with ID " + processorId + ". Persisting processor ID.");

    try {
      // If the ID cannot be saved, the created processor is not recorded and the migration stays
      // pending.
      config.setValueAsAdministrator(DocumentExtractionConfiguration.GOOGLE_PROCESSOR_ID_PROPERTY, processorId);
    } catch (Exception e) {
      LOG.error("Failed to persist processor.", e);
      ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.failure.persistenceError");
      return false;
    }

    LOG.info("Processor persisted. Completing migration.");
    ProductMetricsAggregatedDataCollector.recordData("documentExtraction.googleProcessor.migration.success.processorCreated");
    return true;
  }

  private boolean googleProcessorSet() {
    final AdministeredConfiguration administeredConfiguration = documentExtractionConfiguration.getAdministeredConfiguration();
    final String processorId = administeredConfiguration.getValue(DocumentExtractionConfiguration.GOOGLE_PROCESSOR_ID_PROPERTY);
    // Null, empty and whitespace-only IDs all count as not set.
    return !Strings.isBlank(processorId);
  }

  private boolean googleIsConfigured() {
    final AdministeredConfiguration administeredConfiguration = documentExtractionConfiguration.getAdministeredConfiguration();
    final String vendor = administeredConfiguration.getValue(DocumentExtractionConfiguration.OCR_VENDOR_PROPERTY);
    final String projectId = administeredConfiguration.getValue(DocumentExtractionConfiguration.PROJECT_ID_PROPERTY);
    // Both are required: vendor google (any case) and a non-blank project ID. For example, vendor
    // GOOGLE with project ID blank makes the migration finish without creating anything.
    return "google".equalsIgnoreCase(vendor) && !Strings.isBlank(projectId);
  }

}
