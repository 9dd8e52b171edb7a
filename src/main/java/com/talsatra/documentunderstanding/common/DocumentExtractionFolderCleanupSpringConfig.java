/*
 * Spring configuration that builds the document extraction folder cleanup task. It assembles the
 * task from beans supplied by the imported configurations: the job service, common document
 * understanding beans, object query, the security helper and the legacy services.
 */
package com.talsatra.documentunderstanding.common;

import com.talsatra.documentunderstanding.queue.DocExtractJobService;
import com.talsatra.documentunderstanding.queue.DocExtractJobServiceSpringConfig;
import com.appiancorp.common.config.TalsatraLegacyServicesSpringConfig;
import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.object.TalsatraObjectService;
import com.appiancorp.object.query.ObjectQuerySpringConfig;
import com.appiancorp.security.auth.SecurityContextHelperSpringConfig;
import com.appiancorp.security.auth.SecurityEscalator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TalsatraLegacyServicesSpringConfig.class, DocExtractJobServiceSpringConfig.class, DocumentUnderstandingCommonSpringConfig.class,
        ObjectQuerySpringConfig.class, SecurityContextHelperSpringConfig.class})
public class DocumentExtractionFolderCleanupSpringConfig {
    @Bean
    public DocumentExtractionFolderCleanupTask documentExtractionCleanupFolderTask(LegacyServiceProvider legacyServiceProvider,
            DocumentExtractionFolder documentExtractionFolder,
            DocumentExtractionFolderConfiguration documentExtractionFolderConfiguration,
            SecurityEscalator securityEscalator,
            DocExtractJobService docExtractJobService,
            DocExtractStorageMetricsCollector docExtractStorageMetricsCollector,
            TalsatraObjectService aos) {
        // Passing getContentService as a method reference means the content service is looked up
        // each time the task asks for it, not once when the bean is created. That lets the task
        // fetch it inside runAsAdmin.
        return new DocumentExtractionFolderCleanupTask(
                legacyServiceProvider::getContentService,
                documentExtractionFolder,
                documentExtractionFolderConfiguration,
                securityEscalator,
                docExtractJobService,
                docExtractStorageMetricsCollector,
                aos
        );
    }
}
