/*
 * Spring configuration that builds the document extraction interceptors and the pollers behind
 * them. One bean handles design object import and export using the ES write and query services. A
 * second prepares remote executions, and a third intercepts polling through a factory that holds
 * both the custom entity poller and the legacy poller. The execution and polling interceptors
 * share the lazily injected failure handler, and each gets its own LocaleFormatter built from the
 * administrator service context's locale.
 */
package com.talsatra.documentunderstanding.interceptor;

import com.talsatra.aiservices.audit.AiAuditor;
import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.DocumentUnderstandingServiceSpringConfig;
import com.talsatra.documentunderstanding.client.aiskill.AiSkillDocExtractionSpringConfig;
import com.talsatra.documentunderstanding.client.aiskill.CustomEntityExtractionDataSupplier;
import com.talsatra.documentunderstanding.client.aiskill.LegacyExtractionDataSupplier;
import com.talsatra.documentunderstanding.interceptor.polling.CustomEntityExtractionPoller;
import com.talsatra.documentunderstanding.interceptor.polling.DocumentExtractionPollerFactory;
import com.talsatra.documentunderstanding.interceptor.polling.DocumentExtractionPollingInterceptor;
import com.talsatra.documentunderstanding.interceptor.polling.LegacyDocumentExtractionPoller;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsWriteService;
import com.talsatra.documentunderstanding.prediction.keyvalue.KvpQueryService;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetQueryService;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsWriteService;
import com.talsatra.documentunderstanding.prediction.table.TableEsSpringConfig;
import com.talsatra.documentunderstanding.prediction.table.TableQueryService;
import com.appiancorp.object.remote.aiskill.AiSkillServicesSupportChecker;
import com.appiancorp.object.remote.aiskill.AiSkillSpringConfig;
import com.appiancorp.object.remote.aiskill.decorator.TypedValuePrinter;
import com.appiancorp.object.remote.interceptor.RemoteExecutionInterceptor;
import com.appiancorp.object.remote.interceptor.RemotePollingInterceptor;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.services.ServiceContextFactory;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * The imported configurations are registered along with this one, so beans they define can be
 * injected as parameters of the bean methods below.
 */
@Configuration
@Import(
        {
                DocumentUnderstandingKvpEsSpringConfig.class,
                TableEsSpringConfig.class,
                SnippetEsSpringConfig.class,
                DocumentUnderstandingServiceSpringConfig.class,
                AiSkillDocExtractionSpringConfig.class,
                AiSkillSpringConfig.class
        }
)
public class DocumentExtractionInterceptorSpringConfig {

    // @Lazy on the injection point makes Spring inject a proxy that resolves the real handler on
    // first use, so this configuration can be created before that bean is ready. Both the
    // execution and the polling interceptor receive this same reference.
    @Autowired
    @Lazy
    private RemoteServiceFailureHandler remoteServiceFailureHandler;

    // The import/export interceptor needs only the write and query services for key-value, table
    // and snippet predictions.
    @Bean
    public DocumentExtractionIxInterceptor documentExtractionIxInterceptor(
            final DocumentUnderstandingKvpEsWriteService kvpEsWriteService,
            final DocumentUnderstandingTableEsWriteService tableEsWriteService,
            final DocumentUnderstandingSnippetEsWriteService snippetEsWriteService,
            final KvpQueryService kvpQueryService,
            final TableQueryService tableEsQueryService,
            final SnippetQueryService snippetQueryService) {

        return new DocumentExtractionIxInterceptor(
                kvpEsWriteService,
                tableEsWriteService,
                snippetEsWriteService,
                kvpQueryService,
                tableEsQueryService,
                snippetQueryService);
    }

    @Bean
    public RemoteExecutionInterceptor remoteExecutionRequestParamInterceptor(
            final DocumentUnderstandingService documentUnderstandingService,
            final AiSkillServicesSupportChecker aiSkillServicesSupportChecker,
            final AiAuditor aiAuditor,
            final TypedValuePrinter typedValuePrinter) {

        // The locale is read once, when the bean is created, so audit error messages stay in the
        // administrator locale for the life of the bean, whatever the caller's locale.
        final ServiceContext serviceContext = ServiceContextFactory.getAdministratorServiceContext();
        final LocaleFormatter localeFormatter = new LocaleFormatter(serviceContext.getLocale());

        return new DocumentExtractionExecInterceptor(
                documentUnderstandingService,
                aiSkillServicesSupportChecker,
                aiAuditor,
                typedValuePrinter,
                remoteServiceFailureHandler,
                localeFormatter);
    }

    // Each poller takes its own data supplier together with the DocumentUnderstandingService.
    @Bean
    public CustomEntityExtractionPoller customEntityExtractionPollingHelper(
            final CustomEntityExtractionDataSupplier customEntityExtractionDataSupplier,
            final DocumentUnderstandingService documentUnderstandingService) {

        return new CustomEntityExtractionPoller(
                customEntityExtractionDataSupplier, documentUnderstandingService);
    }

    @Bean
    public LegacyDocumentExtractionPoller legacyDocumentExtractionPollingHelper(
            final LegacyExtractionDataSupplier legacyExtractionDataSupplier,
            final DocumentUnderstandingService documentUnderstandingService) {

        return new LegacyDocumentExtractionPoller(legacyExtractionDataSupplier, documentUnderstandingService);
    }

    // The factory receives both pollers; its parameter names match the bean method names above,
    // which Spring can use to pick a bean by name when more than one matches a type.
    @Bean
    public DocumentExtractionPollerFactory documentExtractionPollingHelperFactory(
            final CustomEntityExtractionPoller customEntityExtractionPollingHelper,
            final LegacyDocumentExtractionPoller legacyDocumentExtractionPollingHelper) {

        return new DocumentExtractionPollerFactory(
                customEntityExtractionPollingHelper, legacyDocumentExtractionPollingHelper);
    }

    // Built like the execution interceptor, with the same support checker, auditor, printer and
    // failure handler plus its own administrator-locale formatter. The poller factory supplies the
    // extraction-specific polling.
    @Bean
    public RemotePollingInterceptor remotePollingInterceptor(
            final AiSkillServicesSupportChecker aiSkillServicesSupportChecker,
            final DocumentExtractionPollerFactory documentExtractionPollingHelperFactory,
            final AiAuditor aiAuditor,
            final TypedValuePrinter typedValuePrinter) {

        ServiceContext serviceContext = ServiceContextFactory.getAdministratorServiceContext();
        LocaleFormatter localeFormatter = new LocaleFormatter(serviceContext.getLocale());

        return new DocumentExtractionPollingInterceptor(
                aiSkillServicesSupportChecker,
                documentExtractionPollingHelperFactory,
                aiAuditor,
                typedValuePrinter,
                remoteServiceFailureHandler,
                localeFormatter);
    }
}
