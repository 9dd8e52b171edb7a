package com.talsatra.documentunderstanding.interceptor.ix;

import com.talsatra.documentunderstanding.prediction.table.TablePrediction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Represents a table prediction returned by Remote IX
 */
public class RemoteIxTablePrediction  {
    private final static Gson gson = new Gson();
    private final String parentCdtQName;
    private final String parentCdtFieldName;
    private final String childCdtQName;

    private final List<String> tableSignature;
    private final Map<String, String> columnNameToFieldMappings;
    private final Integer pageNumber;
    private final Integer tableIndexInPage;

    public RemoteIxTablePrediction(String parentCdtQName, String parentCdtFieldName, String childCdtQName,
            List<String> tableSignature, Map<String, String> columnNameToFieldMappings,
            Integer pageNumber, Integer tableIndexInPage) {
        this.parentCdtQName = parentCdtQName;
        this.parentCdtFieldName = parentCdtFieldName;
        this.childCdtQName = childCdtQName;
        this.tableSignature = tableSignature != null ? ImmutableList.copyOf(tableSignature) : null;
        this.columnNameToFieldMappings = columnNameToFieldMappings != null ? ImmutableMap.copyOf(columnNameToFieldMappings) : null;
        this.pageNumber = pageNumber;
        this.tableIndexInPage = tableIndexInPage;
    }

    public String getParentCdtQName() {
        return parentCdtQName;
    }

    public String getParentCdtFieldName() {
        return parentCdtFieldName;
    }

    public String getChildCdtQName() {
        return childCdtQName;
    }

    public List<String> getTableSignature() {
        return tableSignature;
    }

    public Map<String, String> getColumnNameToFieldMappings() {
        return columnNameToFieldMappings;
    }

    /**
     * The page number that this table was found on in the document.
     */
    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * What index this table was in the page.
     */
    public Integer getTableIndexInPage() {
        return tableIndexInPage;
    }

    public String getId() {
        return Integer.toString(hashCode());
    }


    /**
     * Converts a RemoteIxTablePrediction to a TablePrediction
     * @param remoteIxTablePrediction the remote table prediction to convert
     * @return the TablePrediction object
     */
    public static  TablePrediction toTablePrediction(RemoteIxTablePrediction remoteIxTablePrediction )  {
        return gson.fromJson(gson.toJson(remoteIxTablePrediction), TablePrediction.class);
    }

    /**
     * Converts a TablePrediction into a RemoteIxTablePrediction
     * @param tablePrediction the prediction to convert into a remote prediction
     * @return the RemoteIxTablePrediction object
     */
    public static RemoteIxTablePrediction fromTablePrediction(TablePrediction tablePrediction) {
        return gson.fromJson(gson.toJson(tablePrediction), RemoteIxTablePrediction.class);
    }
}
