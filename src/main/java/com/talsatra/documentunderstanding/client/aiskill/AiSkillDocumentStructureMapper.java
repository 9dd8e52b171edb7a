/*
 * Parses a JSON document-structure string with Gson into a tree of AiSkillField objects,
 * rebuilding each nested level recursively. A blank or null string gives a root with no name or
 * type and an empty child list.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class AiSkillDocumentStructureMapper {

  private final Gson gson;

  public AiSkillDocumentStructureMapper() {
    this.gson = new Gson();
  }

  public AiSkillField map(String jsonString) {
    if (StringUtils.isNotBlank(jsonString)) {
      AiSkillFieldFormat fieldFormat = gson.fromJson(jsonString, AiSkillFieldFormat.class);
      // A root without a fields key gets null children here, unlike the blank-input case, which
      // gets an empty list.
      return new AiSkillField(fieldFormat.name, fieldFormat.type, convertFields(fieldFormat.fields));
    }
    return new AiSkillField(null, null, new ArrayList<>());
  }

  private List<AiSkillField> convertFields(List<AiSkillFieldFormat> fields) {
    // Recurses once per nesting level; a missing fields array gives null, not an empty list.
    return fields != null ? fields.stream()
      .map(field -> new AiSkillField(field.name, field.type, convertFields(field.fields)))
      .collect(Collectors.toList()) : null;
  }

  /**
   * Gson target whose field names follow the JSON keys name, type and fields.
   */
  private static class AiSkillFieldFormat {
    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("fields")
    private List<AiSkillFieldFormat> fields;

  }

}
