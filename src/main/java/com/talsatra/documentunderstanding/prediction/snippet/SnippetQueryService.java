/*
 * Query contract for snippet predictions that adds a lookup by qName returning a list of
 * string-keyed maps.
 */
package com.talsatra.documentunderstanding.prediction.snippet;

import com.talsatra.documentunderstanding.prediction.QueryService;

import java.util.List;
import java.util.Map;

public interface SnippetQueryService extends QueryService<SnippetPrediction> {
    List<Map<String, String>> queryQName(String qName);
}
