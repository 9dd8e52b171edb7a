/*
 * Carries an extraction AI skill's learned mappings through design object export and import. On
 * export it parses the object's JSON contents and, when ai_skill_type is extraction, queries the
 * key-value, snippet and table prediction stores by the skill id. It embeds the results under
 * learned_mappings. On import it reads that member back, converts the entries and replaces the
 * skill's stored predictions with them. It then strips the member before the contents go on to the
 * rest of the import. One Gson instance does all parsing and writing, so both directions share its
 * serialization settings.
 */
package com.talsatra.documentunderstanding.interceptor;

import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxGsonProvider;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxPositionalEntry;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxReconciledEntry;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxSnippetPrediction;
import com.talsatra.documentunderstanding.interceptor.ix.RemoteIxTablePrediction;
import com.talsatra.documentunderstanding.interceptor.models.LearnedMappings;
import com.talsatra.documentunderstanding.prediction.PositionalEntry;
import com.talsatra.documentunderstanding.prediction.keyvalue.DocumentUnderstandingKvpEsWriteService;
import com.talsatra.documentunderstanding.prediction.keyvalue.KvpQueryService;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntry;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntryEsBridge;
import com.talsatra.documentunderstanding.prediction.snippet.DocumentUnderstandingSnippetEsWriteService;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetPrediction;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetPredictionEsBridge;
import com.talsatra.documentunderstanding.prediction.snippet.SnippetQueryService;
import com.talsatra.documentunderstanding.prediction.table.DocumentUnderstandingTableEsWriteService;
import com.talsatra.documentunderstanding.prediction.table.TablePrediction;
import com.talsatra.documentunderstanding.prediction.table.TableQueryService;
import com.appiancorp.object.exceptions.TalsatraObjectActionException;
import com.appiancorp.object.remote.ia.RdoWithAttachments;
import com.appiancorp.object.remote.interceptor.IxInterceptor;
import com.appiancorp.rdo.client.invoker.ApiException;
import com.appiancorp.rdo.client.model.RemoteIxDesignObject;
import com.appiancorp.rdo.client.model.RemoteIxDesignObjectImportResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DocumentExtractionIxInterceptor implements IxInterceptor {
    private static final Logger LOG = Logger.getLogger(DocumentExtractionIxInterceptor.class);

    private final DocumentUnderstandingKvpEsWriteService kvpEsWriteService;
    private final DocumentUnderstandingTableEsWriteService tableEsWriteService;
    private final DocumentUnderstandingSnippetEsWriteService snippetEsWriteService;
    private final KvpQueryService kvpQueryService;
    private final TableQueryService tableQueryService;
    private final SnippetQueryService snippetQueryService;
    private final Gson gsonForAiSkill;

    public DocumentExtractionIxInterceptor(
            final DocumentUnderstandingKvpEsWriteService kvpEsWriteService,
            final DocumentUnderstandingTableEsWriteService tableEsWriteService,
            final DocumentUnderstandingSnippetEsWriteService snippetEsWriteService,
            final KvpQueryService kvpQueryService,
            final TableQueryService tableQueryService,
            final SnippetQueryService snippetQueryService) {

        this.kvpEsWriteService = kvpEsWriteService;
        this.tableEsWriteService = tableEsWriteService;
        this.snippetEsWriteService = snippetEsWriteService;
        this.kvpQueryService = kvpQueryService;
        this.tableQueryService = tableQueryService;
        this.snippetQueryService = snippetQueryService;
        this.gsonForAiSkill = RemoteIxGsonProvider.getGsonForAiSkill();
    }

    @Override
    public String getKey() {
        return "aiSkill";
    }

    /**
     * Fetches the design object and attachments but rewrites only the object. It passes the
     * rewritten object and the unchanged attachments to completeImport and returns that result as
     * is. Errors inside the rewrite are absorbed by modifyIxObjectForImport, so completeImport
     * still runs, with the object as it was passed in.
     */
    public RemoteIxDesignObjectImportResponse interceptImport(
        final Supplier<RemoteIxDesignObject> getDesignObject,
        final Supplier<Map<String,InputStream>> getAttachments,
        final ThrowingFunction<RemoteIxDesignObject,Map<String,InputStream>,RemoteIxDesignObjectImportResponse> completeImport
    ) throws ApiException, TalsatraObjectActionException {
        final RemoteIxDesignObject remoteIxDesignObject = getDesignObject.get();
        final Map<String,InputStream> attachmentFiles = getAttachments.get();
        final RemoteIxDesignObject modifiedRemoteIxDesignObject = modifyIxObjectForImport(remoteIxDesignObject);
        return completeImport.apply(modifiedRemoteIxDesignObject, attachmentFiles);
    }

    /**
     * Export has no error handling of its own: any exception from parsing or querying in
     * modifyIxObjectForExport propagates to the caller.
     */
    public RdoWithAttachments interceptExport(
            final Supplier<RdoWithAttachments> getRemoteIxDesignObject) {
        final RdoWithAttachments remoteIxDesignObject = getRemoteIxDesignObject.get();
        return modifyIxObjectForExport(remoteIxDesignObject);
    }

    RdoWithAttachments modifyIxObjectForExport(final RdoWithAttachments rdoWithAttachments) {
        final RemoteIxDesignObject remoteIxDesignObject = rdoWithAttachments.getRemoteIxDesignObject();

        // Parsed as a generic JsonObject, so members other than the ones read and added here are
        // kept when it is written back.
        final JsonObject aiSkillExport = gsonForAiSkill.fromJson(remoteIxDesignObject.getContents(), JsonObject.class);
        // Anything other than an extraction AI skill is exported unchanged
        if (!aiSkillExport.has("ai_skill_type") || !"extraction".equals(aiSkillExport.get("ai_skill_type").getAsString())) {
            return rdoWithAttachments;
        }
        // The id member is the key for all three prediction queries.
        final String aiSkillId = aiSkillExport.get("id").getAsString();
        final LearnedMappings learnedMappings = new LearnedMappings();
        learnedMappings.setKvpMappings(getEsKvpMappings(aiSkillId));
        learnedMappings.setSnippetMappings(getEsSnippetMappings(aiSkillId));
        learnedMappings.setTableMappings(getEsTableMappings(aiSkillId));
        // JsonObject.add replaces any learned_mappings member already present rather than adding a
        // second one.
        aiSkillExport.add("learned_mappings", gsonForAiSkill.toJsonTree(learnedMappings));
        remoteIxDesignObject.setContents(gsonForAiSkill.toJson(aiSkillExport));
        // The same instances are updated in place and then returned.
        rdoWithAttachments.setRemoteIxDesignObject(remoteIxDesignObject);

        return rdoWithAttachments;
    }

    RemoteIxDesignObject modifyIxObjectForImport(final RemoteIxDesignObject remoteIxDesignObject) {
        try {
            final JsonObject aiSkillExport = gsonForAiSkill.fromJson(remoteIxDesignObject.getContents(), JsonObject.class);
            // Only extraction AI skills are handled
            if (!aiSkillExport.has("ai_skill_type") || !"extraction".equals(aiSkillExport.get("ai_skill_type").getAsString())) {
                return remoteIxDesignObject;
            }
            final String aiSkillId = aiSkillExport.get("id").getAsString();
            // A missing or malformed learned_mappings member leads to an exception here or in the
            // conversions below, which the catch turns into a pass-through of the object.
            final LearnedMappings learnedMappings = gsonForAiSkill.fromJson(aiSkillExport.get("learned_mappings"), LearnedMappings.class);
            // Convert the imported mappings first so that unusable contents leave the existing ES docs in place
            final List<ReconciledEntry> kvpEntries = toPositionalEntry(learnedMappings.getKvpMappings(), RemoteIxReconciledEntry::toReconciledEntry);
            final List<SnippetPrediction> snippetEntries = toPositionalEntry(learnedMappings.getSnippetMappings(), RemoteIxSnippetPrediction::toSnippetPrediction);
            final List<TablePrediction> tableEntries = toTablePrediction(learnedMappings.getTableMappings());
            // Clear existing ES docs before storing the imported mappings
            kvpEsWriteService.deleteAll(aiSkillId);
            snippetEsWriteService.deleteAll(aiSkillId);
            tableEsWriteService.deleteAll(aiSkillId);
            kvpEsWriteService.storeReconciliations(kvpEntries);
            snippetEsWriteService.storeReconciliations(snippetEntries);
            tableEsWriteService.storeReconciliations(tableEntries);
            // Strip the learned mappings from the contents passed on to the import
            aiSkillExport.remove("learned_mappings");
            remoteIxDesignObject.setContents(gsonForAiSkill.toJson(aiSkillExport));
        } catch (Exception e) {
            LOG.error("Error while intercepting on import ", e);
        }
        // On error the object is returned as passed in so the import is not halted.
        return remoteIxDesignObject;
    }

    /**
     * Two-step lookup: queryQName returns maps for the skill, and the cdtFieldName value is taken
     * from each map. Each name is then queried again for its full entries, which are flattened in
     * order and converted for export. For example, maps for fields a and b give a's entries
     * followed by b's.
     */
    private List<RemoteIxReconciledEntry> getEsKvpMappings(final String aiSkillUuid) {
        final List<Map<String, String>> queryResult = kvpQueryService.queryQName(aiSkillUuid, null);
        final String cdtFieldNameKey = ReconciledEntryEsBridge.Field.cdtFieldName.name();
        return queryResult.stream()
                .map(queryEntry -> queryEntry.get(cdtFieldNameKey))
                .map(cdtFieldName -> kvpQueryService.queryByCdtFieldName(aiSkillUuid, cdtFieldName))
                .flatMap(Collection::stream)
                .map(RemoteIxReconciledEntry::fromReconciledEntry)
                .collect(Collectors.toList());
    }

    /**
     * Same two-step lookup as getEsKvpMappings, through the snippet query service, with the field
     * key taken from toString() of the snippet bridge's cdtFieldName constant.
     */
    private List<RemoteIxSnippetPrediction> getEsSnippetMappings(final String aiSkillUuid) {
        final List<Map<String, String>> queryResult = snippetQueryService.queryQName(aiSkillUuid);
        final String cdtFieldNameKey = SnippetPredictionEsBridge.Field.cdtFieldName.toString();
        return queryResult.stream()
                .map(queryEntry -> queryEntry.get(cdtFieldNameKey))
                .map(cdtFieldName -> snippetQueryService.queryByCdtFieldName(aiSkillUuid, cdtFieldName))
                .flatMap(Collection::stream)
                .map(RemoteIxSnippetPrediction::fromSnippetPrediction)
                .collect(Collectors.toList());
    }

    /**
     * Tables need one query only, since the table service returns TablePrediction objects for the
     * skill directly.
     */
    private List<RemoteIxTablePrediction> getEsTableMappings(final String aiSkillId) {
        final List<TablePrediction> tablePredictions = tableQueryService.queryParentQNameAsTablePrediction(aiSkillId);
        return tablePredictions.stream()
                .map(RemoteIxTablePrediction::fromTablePrediction)
                .collect(Collectors.toList());
    }

    /**
     * Converts each imported entry with convertFunc, keeping list order. An empty list gives an
     * empty list, and a null list throws, which the import catch absorbs.
     */
    private <T extends PositionalEntry, U extends RemoteIxPositionalEntry> List<T>
    toPositionalEntry(final List<U> mappings, final Function<U,T> convertFunc) {
        return mappings.stream()
                .map(convertFunc)
                .collect(Collectors.toList());
    }

    /**
     * Converts imported table mappings in order with RemoteIxTablePrediction::toTablePrediction,
     * with the same empty and null behaviour as toPositionalEntry.
     */
    private List<TablePrediction> toTablePrediction(final List<RemoteIxTablePrediction> tablePredictions) {
        return tablePredictions.stream()
                .map(RemoteIxTablePrediction::toTablePrediction)
                .collect(Collectors.toList());
    }
}
