// Stand-in for the host platform's type service: the built-in types, the host's own record types, and
// the record types (CDTs) defined in the data file named by the setting host.typesFile. That file is
// JSON: {"types": [{"id": 2001, "namespace": "urn:example", "name": "Invoice", "fields": [{"name":
// "number", "type": "Text"}, {"name": "items", "type": "LineItem", "list": true, "primaryKey": false}]}]}.
// Field types are built-in names (Text, Boolean, Number (Integer), Number (Decimal), Date and Time,
// Document, Map, Any Type) or record type names. Entries with one name are versions, the last the latest;
// an older version is named name^id.
package com.appiancorp.type;

import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.cdt.HostCdts;
import com.appiancorp.type.util.DatatypeUtils;
import com.google.gson.Gson;
import com.talsatra.examplehost.HostSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;

public class TypeRegistry implements ExtendedTypeService, ExtendedDataTypeProvider {
  private static final Map<String, Type<?>> BUILT_IN = new LinkedHashMap<>();
  private final Map<Long, String> displayNames = new LinkedHashMap<>();
  private final Set<String> primaryKeys = new HashSet<>();
  private final Set<String> foreignKeys = new HashSet<>();

  static {
    BUILT_IN.put("Text", Type.STRING);
    BUILT_IN.put("Boolean", Type.BOOLEAN);
    BUILT_IN.put("Number (Integer)", Type.INTEGER);
    BUILT_IN.put("Number (Decimal)", Type.DOUBLE);
    BUILT_IN.put("Date and Time", Type.TIMESTAMP_WITH_TZ);
    BUILT_IN.put("Document", Type.DOCUMENT);
    BUILT_IN.put("Folder", Type.FOLDER);
    BUILT_IN.put("Encrypted Text", Type.ENCRYPTED_TEXT);
    BUILT_IN.put("Map", Type.MAP);
    BUILT_IN.put("Dictionary", Type.DICTIONARY);
    BUILT_IN.put("Any Type", Type.VARIANT);
  }

  static class TypeDefinition {
    Long id;
    String namespace;
    String name;
    List<FieldDefinition> fields = new ArrayList<>();
  }

  static class FieldDefinition {
    String name;
    String type;
    boolean list;
    boolean primaryKey;
    boolean foreignKey;
  }

  static class TypesFile {
    List<TypeDefinition> types = new ArrayList<>();
  }

  public TypeRegistry() {
    HostCdts.register();
    BUILT_IN.forEach((name, type) -> displayNames.put(type.getTypeId(), name));
    String file = HostSettings.get("host.typesFile", null);
    if (file != null) {
      try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
        load(new Gson().fromJson(reader, TypesFile.class));
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read the types file " + file, e);
      }
    }
  }

  private void load(TypesFile typesFile) {
    Map<String, Type<Record>> latest = new LinkedHashMap<>();
    List<Type<Record>> types = new ArrayList<>();
    for (int i = 0; i < typesFile.types.size(); i++) {
      TypeDefinition definition = typesFile.types.get(i);
      boolean isLatest = typesFile.types.subList(i + 1, typesFile.types.size()).stream()
          .noneMatch(d -> d.name.equals(definition.name) && String.valueOf(d.namespace).equals(String.valueOf(definition.namespace)));
      String localPart = isLatest ? definition.name : definition.name + "^" + definition.id;
      Type<Record> type = Type.registerRecordType(definition.id, new QName(definition.namespace, localPart));
      types.add(type);
      displayNames.put(definition.id, definition.name);
      if (isLatest) {
        latest.put(definition.name, type);
        latest.put(type.getQName().toString(), type);
      }
    }
    for (int i = 0; i < types.size(); i++) {
      for (FieldDefinition field : typesFile.types.get(i).fields) {
        Type<?> fieldType = BUILT_IN.containsKey(field.type) ? BUILT_IN.get(field.type) : latest.get(field.type);
        if (fieldType == null) {
          throw new IllegalArgumentException("Unknown type " + field.type + " of field " + field.name);
        }
        types.get(i).addField(field.name, field.list ? fieldType.listOf() : fieldType);
        if (field.primaryKey) {
          primaryKeys.add(types.get(i).getQName() + "/" + field.name);
        }
        if (field.foreignKey) {
          foreignKeys.add(types.get(i).getQName() + "/" + field.name);
        }
      }
    }
  }

  @Override
  public Datatype getType(Long id) {
    Type<Object> type = Type.getType(id);
    String name = displayNames.get(type.isListType() ? type.getElementType().getTypeId() : id);
    if (name == null) {
      name = type.getQName().getLocalPart();
    }
    return new Datatype(type, type.isListType() ? "List of " + name : name);
  }

  @Override
  public Datatype[] getLastVersionOfTypes(Long[] ids) {
    Datatype[] latest = new Datatype[ids.length];
    for (int i = 0; i < ids.length; i++) {
      QName qName = Type.getType(ids[i]).getQName();
      Type<?> type = Type.getType(new QName(qName.getNamespaceURI(), DatatypeUtils.getOriginalQNameIfDeactivated(qName.getLocalPart())));
      latest[i] = getType(type.getTypeId());
    }
    return latest;
  }

  /** Whether the data file marks the field a primary key (or, when not, a foreign key). */
  public boolean isKey(QName type, String field, boolean primary) {
    return (primary ? primaryKeys : foreignKeys).contains(type + "/" + field);
  }
}
