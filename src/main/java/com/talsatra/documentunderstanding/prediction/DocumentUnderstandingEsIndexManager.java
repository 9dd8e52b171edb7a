/*
 * Keeps one Elasticsearch index per alias at the version a subclass is built with, creating it,
 * upgrading it or changing its replica count at startup. createOrMigrate resolves the alias to its
 * single concrete index and reads the version from the last dash-separated part of that index's
 * name. It then adjusts settings, migrates, reindexes, or deletes and recreates the index.
 * Subclasses supply the strict field mapping and opt in to migration by overriding isMigratable
 * and migrate. Reindexing builds a new index without the alias, copies the documents and waits for
 * health, and only then moves the alias and drops the old index in one request.
 */
package com.talsatra.documentunderstanding.prediction;

import com.talsatra.dl.repo.es.EsSettings;
import com.talsatra.dl.repo.es.IndexManager;
import com.talsatra.dl.repo.es.client.ClientProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.RandomStringUtils;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DocumentUnderstandingEsIndexManager {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentUnderstandingEsIndexManager.class);

    /**
     * Every index created here gets one primary shard. An existing index with a different shard
     * count at the same version makes createOrMigrate throw, because the shard count can only
     * change by raising the index version.
     */
    public static final int NUMBER_OF_SHARDS = 1;
    /**
     * Retry limit handed to the Elasticsearch reindex request built in reindex.
     */
    private static final int MAX_REINDEX_RETRIES = 5;
    // Elasticsearch Server major version to be deployed in cdt
    private static final int ES_SERVER_MAJOR_VERSION = 8;

    /**
     * Shared with subclasses; createOrMigrate fetches a client from it at the start of each call.
     */
    protected final ClientProvider clientProvider;
    /**
     * Name that callers read and write through. Concrete indexes are named from it as
     * alias-version, e.g. "dataEntry-1".
     */
    private final String indexAlias;
    /**
     * Target version. createOrMigrate compares it with the version parsed from the existing index
     * name to choose between updating, migrating and recreating the index.
     */
    private final int indexVersion;

    public DocumentUnderstandingEsIndexManager(final ClientProvider clientProvider, final String indexAlias, final int indexVersion) {
        this.clientProvider = clientProvider;
        this.indexAlias = indexAlias;
        this.indexVersion = indexVersion;
    }

    /**
     * These field mappings go under "properties" of a strict mapping in create, so Elasticsearch
     * rejects documents with fields not listed here. It is called again each time an index is
     * created.
     */
    protected abstract Map<String, Object> getIndexProperties();

    /**
     * By default no migration path exists, so an older index is deleted and recreated empty.
     * Subclasses override this to send older versions through migrate.
     */
    protected boolean isMigratable(final int currentVersion, final int newVersion) {
        return false;
    }

    /**
     * Reached only when isMigratable returns true. Returning true makes createOrMigrate follow up
     * with a full reindex into the new-version index. Returning false makes it delete the current
     * index and create an empty one.
     */
    protected boolean migrate(final int currentVersion, final int newVersion) {
        // Default implementation of migrate. This should not happen if migrate isn't implemented
        LOG.error("Using default implementation of migrate; This should not happen");
        return false;
    }

    /**
     * Returns the alias, not the concrete versioned index, so callers keep working across
     * reindexes.
     */
    public String getIndex() {
        return indexAlias;
    }

    /**
     * Must run before the index is used. Throws IllegalStateException when the alias resolves to
     * zero or several indices or to a newer version, and RuntimeException on I/O failure.
     */
    public void createOrMigrate(int newNumberOfReplicas) {
        final RestHighLevelClient client = clientProvider.get();
        // The shard count is fixed by NUMBER_OF_SHARDS; only the replica count comes from the
        // caller. These settings are used both to create a new index and to compare against the
        // existing one.
        final Settings newSettings =
                Settings.builder().put(EsSettings.INDEX_NUMBER_OF_SHARDS, NUMBER_OF_SHARDS).put(EsSettings.INDEX_NUMBER_OF_REPLICAS, newNumberOfReplicas)
                        .build();

        // For alias "dataEntry" and version 3 this yields "dataEntry-3".
        final String newIndex = String.format("%s-%s", indexAlias, indexVersion);
        final GetIndexResponse resp;
        try {
            final GetIndexRequest getIndexRequest = new GetIndexRequest(indexAlias);
            // The existence check uses the alias name. A missing alias triggers creation of the
            // versioned index with the alias attached, after which the same request resolves to
            // it.
            boolean indexExists = client.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
            if (!indexExists) {
                createIfNotExist(client, newIndex, newSettings, getIndexProperties(), Optional.of(indexAlias));
            }
            // Resolves the alias to its concrete indices together with their settings, which the
            // version-match branch reads.
            resp = client.indices().get(getIndexRequest, RequestOptions.DEFAULT);
        } catch (final IOException e) {
            throw new RuntimeException("Failed to create a new index due to an IOException", e);
        }

        final String[] indices = resp.getIndices();
        // An alias on more than one index would make the version check ambiguous.
        // reindexUpgradeInplace avoids this by attaching the alias to the new index only in the
        // same request that removes the old one.
        if (indices == null || indices.length == 0) {
            throw new IllegalStateException(String.format("No indices exist for alias [%s] : %s", indexAlias, Arrays.toString(indices)));
        } else if (indices.length > 1) {
            throw new IllegalStateException(String.format("Multiple indices exist for alias [%s] : %s", indexAlias, Arrays.toString(indices)));
        }

        final String currIndex = indices[0];
        // We strip off index version from the index name - Ex: dataEntry-1
        String[] parts = currIndex.split("-");
        // Takes the last dash-separated part, so "dataEntry-3" and a reindexed "dataEntry-abcde-3"
        // both give 3. A non-numeric suffix throws NumberFormatException.
        final int currVersion = Integer.parseInt(parts[parts.length - 1]);
        if (currVersion == indexVersion) {
            // At the same version nothing is recreated, though an Elasticsearch major-version
            // upgrade or a replica change may still be applied.
            updateIndexSettingsOrESVersion(newNumberOfReplicas, client, newSettings, newIndex, resp, currIndex);
        } else if (currVersion < indexVersion) {
            if (isMigratable(currVersion, indexVersion)) {
                LOG.info(String.format("Elasticsearch index (%s) has an older version (%d). Will attempt to migrate the index to version (%d)", newIndex,
                        currVersion, indexVersion));
                // Even after migrate returns true, the current index is still reindexed into a
                // fresh index with the current mapping. A false result falls back to
                // delete-and-recreate, which loses the stored documents.
                if (!migrate(currVersion, indexVersion)) {
                    LOG.info(String.format(
                            "Unable to migrate Elasticsearch index (%s) from version (%d) to version (%d). Will now delete and recreate the index", newIndex,
                            currVersion, indexVersion));
                    // Deleting first frees the alias so that createIfNotExist can attach it to the
                    // new index; e.g. "dataEntry-2" is dropped before "dataEntry-3" is created.
                    IndexManager.deleteIfExists(client, currIndex);
                    createIfNotExist(client, newIndex, newSettings, getIndexProperties(), Optional.of(indexAlias));
                } else {
                    reindexUpgradeInplace(client, currIndex, newIndex, newSettings, newNumberOfReplicas);
                }
            } else {
                LOG.info(String.format("Elasticsearch index (%s) has an older version (%d). Will delete and create the index with version (%d)", newIndex,
                        currVersion, indexVersion));
                IndexManager.deleteIfExists(client, currIndex);
                createIfNotExist(client, newIndex, newSettings, getIndexProperties(), Optional.of(indexAlias));
            }
        } else {
            // Version on ES is greater than the version in CDT.
            // This shouldn't happen, probably there is a data corruption or a developer bug.
            throw new IllegalStateException(String.format(
                    "Elasticsearch index version (%d) is greater than index version of CdtRepo (%d) for index (%s). This usually indicates a data corruption or a developer bug.",
                    currVersion, indexVersion, indexAlias));
        }
    }

    /**
     * Handles an index already at the target version by checking three cases in order: created by
     * an older Elasticsearch major version, shard count mismatch, replica count mismatch. Only the
     * first case that matches acts.
     */
    private void updateIndexSettingsOrESVersion(int newNumberOfReplicas, RestHighLevelClient client, Settings newSettings, String newIndex,
            GetIndexResponse resp, String currIndex) {
        final Settings currSettings = resp.getSettings().get(currIndex);
        final Integer currNumShards = IndexMetadata.INDEX_NUMBER_OF_SHARDS_SETTING.get(currSettings);
        final Integer currNumReplicas = IndexMetadata.INDEX_NUMBER_OF_REPLICAS_SETTING.get(currSettings);
        // The Elasticsearch version that created the index. Its major number decides whether
        // documents must be copied into an index created by the running server.
        final Version currCreatedVersion = IndexMetadata.SETTING_INDEX_VERSION_CREATED.get(currSettings);
        final Integer newNumShards = IndexMetadata.INDEX_NUMBER_OF_SHARDS_SETTING.get(newSettings);

        // If the index was created by an older Elasticsearch major version than the current one,
        // reindex it into a new index created with the current version.
        if (ES_SERVER_MAJOR_VERSION > currCreatedVersion.major) {
            // The alias-version name is already taken by the current index, so a random
            // five-letter lowercase infix gives a distinct name, e.g. "dataEntry-qwert-3". Its
            // last part still parses as the version.
            String upgradeIndex = String.format("%s-%s-%s", indexAlias, RandomStringUtils.randomAlphabetic(5).toLowerCase(), indexVersion);
            LOG.info("Index is a major version behind current Elasticsearch version[created={},current{}]."
                            + "Migrating documents from index[{}}] to index[{}]", currCreatedVersion, ES_SERVER_MAJOR_VERSION, currIndex, newIndex);
            reindexUpgradeInplace(client, currIndex, upgradeIndex, newSettings, newNumberOfReplicas);
        } else if (!currNumShards.equals(newNumShards)) {
            // A shard-count difference stops startup here until indexVersion is raised, which
            // sends the index down the recreate or migrate path.
            throw new IllegalStateException(String.format(
                    "Current setting [%s=%d] for Elasticsearch index (%s) doesn't match the new value (%d). "
                            + "The index version must be incremented to recreate the index with the [%s=%d]", EsSettings.INDEX_NUMBER_OF_SHARDS,
                    currNumShards, indexAlias, newNumShards, EsSettings.INDEX_NUMBER_OF_SHARDS, newNumShards));
        } else if (!currNumReplicas.equals(newNumberOfReplicas)) {
            // The replica count is changed in place without reindexing; e.g. a current value of 1
            // and a requested 2 updates only that setting.
            IndexManager.updateSettings(client, currIndex,
                    Settings.builder().put(EsSettings.INDEX_NUMBER_OF_REPLICAS, newNumberOfReplicas).build());
        }

        LOG.info(String.format("Elasticsearch index (%s) has the most recent version (%d).", newIndex, indexVersion));
    }

    /**
     * Public, and used by both the migration path and the major-version path. newIndex must not
     * exist yet, because create does not ignore ResourceAlreadyExistsException. Any exception
     * leaves the alias on currIndex, since the alias switch runs last.
     */
    public void reindexUpgradeInplace(final RestHighLevelClient client, final String currIndex, final String newIndex, final Settings newSettings,
            int newNumberOfReplicas) {
        // Create the new index with latest mappings, then set its number of replicas to 0 and disable index refresh for faster indexing.
        create(client, newIndex, newSettings, getIndexProperties(), Optional.empty());
        IndexManager.updateSettings(client, newIndex,
                Settings.builder().put(EsSettings.INDEX_NUMBER_OF_REPLICAS, 0).put(EsSettings.INDEX_REFRESH_INTERVAL, -1).build());

        // Copy all documents from the old index to the new index.
        reindex(client, currIndex, newIndex);

        // Restore the desired number of replicas and re-enable index refresh after migration is complete.
        IndexManager.updateSettings(client, newIndex,
                Settings.builder().put(EsSettings.INDEX_NUMBER_OF_REPLICAS, newNumberOfReplicas)
                        .put(EsSettings.INDEX_REFRESH_INTERVAL, IndexSettings.DEFAULT_REFRESH_INTERVAL).build());

        // Wait until the new index's status is green, which means all the shards are available.
        waitForGreen(client, newIndex);
        // Re-create an alias for the new index with the old index name. This should be the last step.
        // ONLY after this step, old index will be deleted so queries will be sent to the new index.
        updateAlias(client, indexAlias, currIndex, newIndex);
    }

    /**
     * Asks the cluster health API to wait for GREEN on the new index. The call returns with the
     * current status if the wait times out, so YELLOW or RED can still arrive here.
     */
    private void waitForGreen(final RestHighLevelClient client, final String newIndex) {
        LOG.info("Waiting for status of index[{}] to be {}", newIndex, ClusterHealthStatus.GREEN);
        final ClusterHealthRequest clusterHealthRequest = new ClusterHealthRequest(newIndex).waitForStatus(ClusterHealthStatus.GREEN);

        try {
            final ClusterHealthResponse resp = client.cluster().health(clusterHealthRequest, RequestOptions.DEFAULT);

            switch (resp.getStatus()) {
            case GREEN:
                LOG.info("Index[{}] status is now {}", newIndex, ClusterHealthStatus.GREEN);
                break;
            case YELLOW:
                // Continue when more than half of the shards are active.
                if (resp.getActiveShardsPercent() > 50.0) {
                    LOG.info("Index[{}] status is now {}. Continue the migration since more than half of the shards are active {}.", newIndex,
                            ClusterHealthStatus.YELLOW, resp.getActiveShards());
                    break;
                } else {
                    throw new RuntimeException(String.format("Index[%s] remained %s. Number of active shards is %d", newIndex, ClusterHealthStatus.YELLOW,
                            resp.getActiveShards()));
                }
            case RED:
                throw new RuntimeException(String.format("Index[%s] remained %s", newIndex, ClusterHealthStatus.RED));
            default:
                break;
            }
        } catch (final IOException e) {
            throw new RuntimeException("Failed to perform cluster health check due to an IOException", e);
        }
    }

    /**
     * Copies all documents on the server with a single blocking reindex call. setRefresh makes the
     * copied documents searchable once the call returns.
     */
    private void reindex(final RestHighLevelClient client, final String fromIndex, final String toIndex) {
        LOG.info("Reindexing documents from index[{}] to index[{}]", fromIndex, toIndex);

        final ReindexRequest request = new ReindexRequest().setSourceIndices(fromIndex).setDestIndex(toIndex).setRefresh(true)
                .setMaxRetries(MAX_REINDEX_RETRIES);
        try {
            final BulkByScrollResponse resp = client.reindex(request, RequestOptions.DEFAULT);
            // Any per-document bulk failure aborts the upgrade before the alias moves, leaving the
            // old index in service.
            if (!resp.getBulkFailures().isEmpty()) {
                throw new IllegalStateException(String.format("Failed to reindex documents to index[%s], Failures: %s", toIndex, resp.getBulkFailures()));
            }
            LOG.info("Successfully reindex documents. [total={},created={},updated={},deleted={},took={}]", resp.getTotal(), resp.getCreated(),
                    resp.getUpdated(), resp.getDeleted(), resp.getTook());
        } catch (final IOException e) {
            throw new RuntimeException("Failed to reindex due to an IOException", e);
        }
    }

    /**
     * Adds the alias to toIndex as its write index and deletes fromIndex in one aliases request.
     * Elasticsearch applies these actions atomically, so the alias never points at both indices or
     * at neither.
     */
    private void updateAlias(final RestHighLevelClient client, final String alias, final String fromIndex, final String toIndex) {
        LOG.info("Updating alias[{}] for index[{}]. Deleting index[{}]", alias, toIndex, fromIndex);

        final IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                .index(toIndex).alias(alias).writeIndex(true);
        final IndicesAliasesRequest.AliasActions removeIndexAction = new IndicesAliasesRequest.AliasActions(
                IndicesAliasesRequest.AliasActions.Type.REMOVE_INDEX).index(fromIndex);

        final IndicesAliasesRequest request = new IndicesAliasesRequest().addAliasAction(addAliasAction).addAliasAction(removeIndexAction);
        try {
            final AcknowledgedResponse resp = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            if (!resp.isAcknowledged()) {
                throw new IllegalStateException(
                        String.format("Update alias [%s] request was not acknowledged by all nodes. response=%s", alias, resp));
            }
            LOG.info("Successfully updated alias [{}]", alias);
        } catch (final IOException e) {
            throw new RuntimeException("Failed to update index aliases due to an IOException", e);
        }
    }

    /**
     * Treats ResourceAlreadyExistsException as success. An index that already exists under that
     * name, e.g. one made by a concurrent caller, is left as it is with whatever settings it has.
     */
    private static void createIfNotExist(final RestHighLevelClient client, final String index, final Settings settings, final Map<String, Object> mapping,
            final Optional<String> alias) {
        try {
            create(client, index, settings, mapping, alias);
        } catch (final ResourceAlreadyExistsException e) {
            // No-op
        }
    }

    /**
     * Builds a single create request with the settings, a strict mapping over the given properties
     * and, optionally, the alias as write index. It waits for one active shard and throws
     * IllegalStateException if the request is not acknowledged.
     */
    private static void create(final RestHighLevelClient client, final String index, final Settings settings, final Map<String, Object> mapping,
            final Optional<String> alias) {
        Preconditions.checkNotNull(client);
        Preconditions.checkNotNull(index);
        Preconditions.checkNotNull(settings);

        LOG.info("Creating index [{}]", index);
        final CreateIndexRequest request = new CreateIndexRequest(index).waitForActiveShards(ActiveShardCount.ONE).settings(settings)
                .mapping(ImmutableMap.of("dynamic", "strict", "properties", mapping));
        // An empty alias is passed during reindexing, so the new index stays unreachable through
        // the alias until updateAlias switches it over.
        alias.ifPresent(a -> request.alias(new Alias(a).writeIndex(true)));

        try {
            final CreateIndexResponse resp = client.indices().create(request, RequestOptions.DEFAULT);
            if (!resp.isAcknowledged()) {
                throw new IllegalStateException(String.format("Create index [%s] request was not acknowledged by all nodes. response=%s", index, resp));
            }
            LOG.info("Successfully created index [{}]", index);
        } catch (final IOException e) {
            throw new RuntimeException("Failed to create a new index due to an IOException", e);
        }
    }

}
