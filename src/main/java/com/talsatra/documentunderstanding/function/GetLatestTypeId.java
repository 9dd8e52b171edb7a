/*
 * Expression function that maps a type number to the id of that type's latest version through
 * ExtendedTypeService. If no later version is found, it returns the given id unchanged.
 */
package com.talsatra.documentunderstanding.function;

import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.ExtendedTypeService;

public class GetLatestTypeId extends Function {

  public static final String FN_NAME = "getLatestTypeId";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final long serialVersionUID = 1L;

  private static final String[] KEYWORDS = new String[]{"typeNumber"};

  private final transient ExtendedTypeService typeService;

  public GetLatestTypeId(ExtendedTypeService typeService) {
    this.typeService = typeService;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(final EvalPath evalPath,
      final Value[] args,
      final TalsatraScriptContext scriptContext)
      throws ScriptException {
    check(args, 1, 1);
    // A null argument leaves typeId null, which is reported as a script error.
    final Integer typeId = Type.INTEGER.castStorage(args[0], scriptContext);
    if (typeId == null) {
      throw new ScriptException(FN_NAME + ": typeNumber must not be null");
    }
    final Datatype[] lastVersionOfTypes = typeService.getLastVersionOfTypes(new Long[]{typeId.longValue()});
    // An empty result and a null first entry are handled the same way: an input of 123 with no
    // match returns 123.
    if (lastVersionOfTypes.length == 0) {
      return Type.INTEGER.valueOf(typeId);
    } else if (lastVersionOfTypes[0] == null) {
      return Type.INTEGER.valueOf(typeId);
    } else {
      // The id returned is the getTypeof value of the latest datatype, not the number passed in.
      return Type.INTEGER.valueOf(lastVersionOfTypes[0].getTypeof().intValue());
    }
  }
}
