/*
 * Registers the Google processor migration bean, so creating it starts the migration through
 * @PostConstruct. The factory builds a version flag persisted through a content service obtained
 * with the migration administrator context. It supplies SpringSecurityContextHelper.runAsAdmin as
 * the runner that wraps the migration body.
 */
package com.talsatra.documentunderstanding.migrations;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientSpringConfig;
import com.appiancorp.common.initialize.DefaultMigrationFlag;
import com.appiancorp.security.auth.SpringSecurityContextHelper;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.services.ServiceContextFactory;
import com.appiancorp.suite.SuiteSpringConfig;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.contracts.documentextraction.IxProcessorIdResolverFactory;
import com.appiancorp.suiteapi.common.ServiceLocator;
import com.appiancorp.suiteapi.content.ContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations are the source of the injected DocumentExtractionConfiguration and
 * IxProcessorIdResolverFactory.
 */
@Import({DocumentUnderstandingClientSpringConfig.class, SuiteSpringConfig.class})
@Configuration
public class DocumentUnderstandingMigrationsSpringConfig {

  @Bean
  public DocumentExtractionGoogleV1Migration documentExtractionGoogleV1Migration(
    final DocumentExtractionConfiguration documentExtractionConfiguration,
    final IxProcessorIdResolverFactory processorIdResolverFactory
  ) {
    final ServiceContext serviceContext = ServiceContextFactory.getAdministratorServiceContextForMigration();
    final ContentService contentService = ServiceLocator.getContentService(serviceContext);
    // The flag is keyed by MIGRATION_KEY, so its stored state belongs to this migration alone.
    final DefaultMigrationFlag migrationFlag = new DefaultMigrationFlag(contentService,
      DocumentExtractionGoogleV1Migration.MIGRATION_KEY);
    return new DocumentExtractionGoogleV1Migration(
      documentExtractionConfiguration,
      processorIdResolverFactory,
      migrationFlag,
      SpringSecurityContextHelper::runAsAdmin
    );
  }
}
