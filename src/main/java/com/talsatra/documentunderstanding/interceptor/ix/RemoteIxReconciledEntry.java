package com.talsatra.documentunderstanding.interceptor.ix;

import com.talsatra.documentunderstanding.prediction.MappingType;
import com.talsatra.documentunderstanding.prediction.keyvalue.ReconciledEntry;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public class RemoteIxReconciledEntry implements RemoteIxPositionalEntry {
    private final static Gson gson = new Gson();

    private final String cdtQName;
    private final String cdtFieldName;
    private final String reconciledKey;
    private final String reconciledKeyNormalized;
    private final MappingType mappingType;
    private final RemoteIxAnnotationBoundingBox annotationBoundingBox;
    private final Integer page;

    public RemoteIxReconciledEntry(String cdtQName, String cdtFieldName, String reconciledKey,
            MappingType mappingType, RemoteIxAnnotationBoundingBox annotationBoundingBox, int page) {
        this.cdtQName = cdtQName;
        this.cdtFieldName = cdtFieldName;
        this.reconciledKey = reconciledKey;
        this.reconciledKeyNormalized = this.reconciledKey == null ? null :
                StringUtils.normalizeSpace(this.reconciledKey).toLowerCase();
        this.mappingType = mappingType;
        this.annotationBoundingBox = annotationBoundingBox;
        this.page = page;
    }

    public RemoteIxReconciledEntry(String cdtQName, String cdtFieldName, String reconciledKey,
            MappingType mappingType) {
        this(cdtQName, cdtFieldName, reconciledKey, mappingType, null, 0);
    }

    @Override
    public String getCdtQName() {
        return cdtQName;
    }

    @Override
    public String getCdtFieldName() {
        return cdtFieldName;
    }

    public String getReconciledKey() {
        return reconciledKey;
    }

    public String getReconciledKeyNormalized() {
        return reconciledKeyNormalized;
    }

    public MappingType getMappingType() {
        return mappingType;
    }

    /**
     * Returns an id for this prediction based on its hash code
     */
    public String getId() {
        return Integer.toString(hashCode());
    }

    @Override
    public RemoteIxAnnotationBoundingBox getAnnotationBoundingBox() {
        return annotationBoundingBox;
    }

    @Override
    public Integer getPage() {
        return page;
    }

    /**
     * Converts the {@link RemoteIxReconciledEntry} represented by the {@link RemoteIxReconciledEntry} object into a {@link ReconciledEntry} object
     * @param remoteIxReconciledEntry the remote IX object to convert
     * @return the reconciled entry object
     */
    public static ReconciledEntry toReconciledEntry(RemoteIxReconciledEntry remoteIxReconciledEntry)  {

        return gson.fromJson(gson.toJson(remoteIxReconciledEntry), ReconciledEntry.class);
    }

    /**
     * Converts the {@link ReconciledEntry} represented by the {@link ReconciledEntry} object into a {@link RemoteIxReconciledEntry} object
     * @param reconciledEntry the reconciled entry to convert
     * @return the remote IX reconciled entry object
     */
    public static RemoteIxReconciledEntry fromReconciledEntry(ReconciledEntry reconciledEntry)  {
        return gson.fromJson(gson.toJson(reconciledEntry), RemoteIxReconciledEntry.class);
    }
}
