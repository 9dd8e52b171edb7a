package com.talsatra.documentunderstanding.interceptor.ix;

import java.util.List;

/**
 * This class represents the data that is nested in the Remote IX snippet prediction json_blob
 */
public class RemoteIxSnippetJsonBlob {
   private final Integer page;
   private final List<RemoteIxAnnotationBoundingBox> annotationCoordinates;

    RemoteIxSnippetJsonBlob(Integer page, List<RemoteIxAnnotationBoundingBox> annotationCoordinates) {
        this.page = page;
        this.annotationCoordinates = annotationCoordinates;
    }

    public Integer getPage() {
        return page;
    }

    public List<RemoteIxAnnotationBoundingBox> getAnnotationCoordinates() {
        return annotationCoordinates;
    }
}
