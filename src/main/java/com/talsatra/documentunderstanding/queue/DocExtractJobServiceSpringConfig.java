package com.talsatra.documentunderstanding.queue;

import com.appiancorp.common.config.TalsatraPersistenceDaoProvider;
import com.appiancorp.common.config.TalsatraPersistenceSpringConfig;
import com.appiancorp.documentunderstanding.persistence.DocExtractJobDao;
import com.appiancorp.documentunderstanding.persistence.GoogleBatchDao;
import com.appiancorp.documentunderstanding.persistence.GoogleInputDocumentDao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration for document extract's service layer
 */
@Configuration
@Import(TalsatraPersistenceSpringConfig.class)
public class DocExtractJobServiceSpringConfig {

    /**
     * Registers and instantiates a single platform instance of the {@link DocExtractJobService}.
     * It links the underlying DAOs to get the document extract data.
     *
     * @param talsatraPersistenceDaoProvider provider used to obtain the DAOs.
     * @return instantiated DocExtractJobService
     */
    @Bean
    public DocExtractJobService docExtractJobService(final TalsatraPersistenceDaoProvider talsatraPersistenceDaoProvider) {
        return new DocExtractJobServiceImpl(talsatraPersistenceDaoProvider.getDao(DocExtractJobDao.class),
                talsatraPersistenceDaoProvider.getDao(GoogleBatchDao.class),
                talsatraPersistenceDaoProvider.getDao(GoogleInputDocumentDao.class));
    }
}
