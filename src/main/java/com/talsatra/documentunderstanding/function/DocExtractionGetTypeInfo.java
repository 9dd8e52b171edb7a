/*
 * Exposes a script function that takes a single typeId keyword argument and returns type
 * information for that id. A null argument yields a null map. An Integer is widened to long and
 * passed, with the caller's locale, to the injected retriever, whose result is returned unchanged.
 */
package com.talsatra.documentunderstanding.function;

import com.talsatra.documentunderstanding.prediction.keyvalue.typeinfo.CdtTypeInfoRetriever;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

public class DocExtractionGetTypeInfo extends Function {
    static final String FN_NAME = "docExtraction_getTypeInfo";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = new String[] {"typeId"};
    private CdtTypeInfoRetriever cdtTypeInfoRetriever;

    public DocExtractionGetTypeInfo(CdtTypeInfoRetriever cdtTypeInfoRetriever) {
        this.cdtTypeInfoRetriever = cdtTypeInfoRetriever;
        // Registers the single keyword name so that callers can pass the argument by name as
        // typeId.
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext talsatraScriptContext) throws ScriptException {
        // Requires exactly one argument, matching the one entry in the keyword list.
        check(args, 1, 1);

        Value typeIdValue = args[0];
        if (typeIdValue.isNull()) {
            // A null input returns a null of the map type without consulting the retriever.
            return Type.MAP.nullValue();
        }

        // A non-null argument that is not an Integer is rejected outright rather than coerced, so
        // the retriever only ever sees an Integer's value.
        if (!Type.INTEGER.isType(typeIdValue.getType())) {
            throw new IllegalArgumentException("Arg 0 should be an Integer");
        }
        Integer typeId = (Integer) typeIdValue.getValue();
        return cdtTypeInfoRetriever.getTypeInfo(typeId.longValue(), talsatraScriptContext.getLocale());
    }
}
