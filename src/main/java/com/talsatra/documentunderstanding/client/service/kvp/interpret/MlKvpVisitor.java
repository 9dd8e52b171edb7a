/*
 * Declares one visit overload per KVP wrapper type, letting traversal code act on pages, key-value
 * pairs, checkboxes, tokens, lines, tables, rows and cells. Each element's accept takes such a
 * visitor.
 */
package com.talsatra.documentunderstanding.client.service.kvp.interpret;

import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Checkbox;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.KeyValuePair;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Line;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Page;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Table;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.TableCell;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.TableRow;
import com.talsatra.documentunderstanding.client.service.kvp.wrapper.Token;

/**
 * Overload choice uses the argument's static type, so each element type needs its own visit method
 * here.
 */
public interface MlKvpVisitor {
  void visit(Page page);
  void visit(KeyValuePair keyValuePair);
  void visit(Checkbox checkbox);
  void visit(Token token);
  void visit(Line line);
  void visit(Table table);
  void visit(TableRow tableRow);
  void visit(TableCell tableCell);
}
