/*
 * Expression function with no parameters that returns the Textract regions dictionary for the
 * evaluating user's locale. It hands all work to TextractRegionsMetadataDelegate, which sends a
 * network request on every evaluation. The delegate's checked failure becomes a ScriptException,
 * so the expression fails instead of returning a default.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.Domain;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.exceptions.ParameterCountException;
import com.appiancorp.core.expr.exceptions.ScriptException;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.portable.Value;

/**
 * Function to get all metadata about Textract regions
 *
 * <p>
 * There are no function parameters
 * <pre>
 * <strong>Return value:</strong>
 *     Dictionary
 *     <i>awsRegion (String)</i> - current region name
 *     <i>textractSupportedRegions (Dictionary)</i> - list of supported regions names with details
 *         <i>value (String)</i> - technical name of the region
 *         <i>label (String)</i> - localized name of the region
 * </pre>
 */
public class TextractRegionsMetadataFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "textractRegionsMetadata";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Transient because the function class is serializable, while the delegate is supplied only
     * through the constructor.
     */
    private final transient TextractRegionsMetadataDelegate textractRegionsMetadataDelegate;

    public TextractRegionsMetadataFunction(
            TextractRegionsMetadataDelegate textractRegionsMetadataDelegate) {
        this.textractRegionsMetadataDelegate = textractRegionsMetadataDelegate;
    }

    @Override
    public Value<ImmutableDictionary> eval(
            EvalPath evalPath,
            Value[] value,
            TalsatraScriptContext talsatraScriptContext) throws ScriptException {
        ParameterCountException.check(value, 0, 0);

        try {
            // The script context's locale selects the resource bundle for region labels. A null
            // locale leaves each label equal to its region code.
            return this.textractRegionsMetadataDelegate.retrieveTextractRegionsMetadata(talsatraScriptContext.getLocale());
        } catch (TextractRegionsMetadataException e) {
            // Unlike currentRegionSupported, this function surfaces failures as script errors,
            // keeping the original exception as the cause.
            throw new ScriptException(e);
        }
    }

}
