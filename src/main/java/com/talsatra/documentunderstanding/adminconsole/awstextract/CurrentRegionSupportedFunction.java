/*
 * Expression function that reports, as a boolean, whether the deployment's own region appears in
 * the service's list of Textract-supported regions. It takes no arguments and asks the shared
 * EnhancedOcrSupportService, which caches the answer after the first successful check. Any failure
 * of that check is reported as false rather than as an error.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ParameterCountException;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

/**
 * Function to get information about the support of current  region for the Enhanced OCR service
 *
 * <p>
 * There are no function parameters
 * <pre>
 * <strong>Return value:</strong>
 *     java.lang.Boolean - whether the current region is supported
 * </pre>
 */
public class CurrentRegionSupportedFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "currentRegionSupported";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The field is transient because Function is serializable, as the serialVersionUID shows. The
     * service is not part of the serialized form and is set only through the constructor.
     */
    private final transient EnhancedOcrSupportService enhancedOcrSupportService;

    public CurrentRegionSupportedFunction(
            EnhancedOcrSupportService enhancedOcrSupportService) {
        this.enhancedOcrSupportService = enhancedOcrSupportService;
    }

    @Override
    public Value<Integer> eval(
            EvalPath evalPath,
            Value[] value,
            TalsatraScriptContext talsatraScriptContext) throws ScriptException {
        // Both the minimum and the maximum argument count are zero, so any call with arguments is
        // rejected.
        ParameterCountException.check(value, 0, 0);

        try {
            final boolean isCurrentRegionSupported =
                    this.enhancedOcrSupportService.isCurrentRegionSupported();

            return Type.getBooleanValue(isCurrentRegionSupported);
        }catch(EnhancedOcrSupportServiceException ex) {
            return Type.getBooleanValue(false);
        }
    }

}
