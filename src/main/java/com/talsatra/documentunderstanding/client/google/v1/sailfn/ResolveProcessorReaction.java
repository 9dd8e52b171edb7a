/*
 * Implements a script reaction that takes one list of configuration properties and resolves the
 * Google processor id stored in it. activate checks the argument count and converts the argument
 * into ConfigurationProperty objects. From that one list it derives both a GoogleConfiguration and
 * the current processor id, builds a resolver from the configuration, and hands both to
 * resolveProcessor. The reply is a map with a success flag and either the resolved processorId or
 * an error key naming the failure kind. Resolver failures of an unmapped kind are rethrown as
 * script exceptions.
 */
package com.talsatra.documentunderstanding.client.google.v1.sailfn;

import static com.appiancorp.core.expr.fn.ref.Devariant.devariant;
import static com.appiancorp.core.expr.portable.Type.MAP;
import static com.appiancorp.core.expr.portable.Type.STRING;
import static com.appiancorp.core.expr.portable.Value.FALSE;
import static com.appiancorp.core.expr.portable.Value.TRUE;
import static com.appiancorp.suite.cfg.DocumentExtractionConfiguration.GOOGLE_PROCESSOR_ID_PROPERTY;

import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.google.ProcessorIdResolutionException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Record;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.exceptions.TalsatraScriptException;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.cdt.ConfigurationPropertyConstants;
import com.appiancorp.core.expr.portable.common.Session;
import com.appiancorp.core.expr.reaction.ContextDependentReactionFunction;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration.ConfigurationValuesMapper;
import com.appiancorp.type.cdt.value.CdtModelFactory;
import com.appiancorp.type.cdt.value.ConfigurationProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ResolveProcessorReaction implements ContextDependentReactionFunction {
  
  /**
   * Error keys returned verbatim as the error entry's value, one for each failure type that
   * resolveProcessor maps.
   */
  public static final String IO_EXCEPTION_ERROR_KEY = "docUnderstanding.google.processorClient.resolve.errors.ioException";
  public static final String LIST_EXCEPTION_ERROR_KEY = "docUnderstanding.google.processorClient.resolve.errors.listException";
  public static final String CREATE_EXCEPTION_ERROR_KEY = "docUnderstanding.google.processorClient.resolve.errors.createException";
  
  private static final Logger LOG = Logger.getLogger(ResolveProcessorReaction.class);
  public static final String SUCCESS_KEY = "success";
  public static final String ERROR_KEY = "error";
  public static final String PROCESSOR_ID_KEY = "processorId";
  /**
   * Position of the single configuration-list argument within args.
   */
  public static final int CONFIGURATION_ARG_INDEX = 0;
  
  private final CoreProcessorIdResolverFactory processorIdResolverFactory;
  private final ConfigurationValuesMapper configurationValuesMapper;

  public ResolveProcessorReaction(CoreProcessorIdResolverFactory processorIdResolverFactory, ConfigurationValuesMapper configurationValuesMapper) {
    this.processorIdResolverFactory = processorIdResolverFactory;
    this.configurationValuesMapper =configurationValuesMapper;
  }

  @Override
  public String getKey() {
    return "document_understanding.google.v1.resolve_processor";
  }

  @Override
  public Value activate(Value[] args, TalsatraScriptContext context) {
    // Exactly one argument is accepted; any other count, including zero, fails before any
    // conversion.
    int argumentCount = args.length;
    if (argumentCount != 1) {
      throw new IllegalArgumentException("Invalid number of arguments. Expected 1 argument but received " + argumentCount);
    }
    
    // The converted list feeds both the configuration and the current id lookup, so conversion
    // runs once.
    List<ConfigurationProperty> properties = getConvertedProperties(args, context.getSession());
    GoogleConfiguration configuration = GoogleConfiguration.from(configurationValuesMapper.convertConfigurationProperties(properties));
    // Null when no property carries the Google processor id key; that null is passed on to the
    // resolver unchanged.
    String currentProcessorId = getCurrentProcessorId(properties);
        
    ProcessorIdResolver resolver = processorIdResolverFactory.create(configuration);
    return resolveProcessor(resolver, currentProcessorId);
  }

  /**
   * Maps resolution failures to error maps by type instead of propagating them, so callers can
   * branch on the success flag.
   */
  private Value<ImmutableDictionary> resolveProcessor(ProcessorIdResolver resolver, String currentProcessorId) {
    String resolvedProcessorId;
    try {
      resolvedProcessorId = resolver.resolveProcessorId(currentProcessorId);
    } catch (ProcessorIdResolutionException e) {
      switch(e.getType()) {
      case IO:
        LOG.error("Error connecting to google", e);
        return createErrorResult(IO_EXCEPTION_ERROR_KEY);
      case LIST_PROCESSORS:
        LOG.error("Error listing google processors", e);
        return createErrorResult(LIST_EXCEPTION_ERROR_KEY);
      case CREATE_PROCESSOR:
        LOG.error("Error creating a google processor", e);
        return createErrorResult(CREATE_EXCEPTION_ERROR_KEY);
      // A failure type with no error key is not turned into a map and surfaces as a script
      // exception.
      default:
        throw new TalsatraScriptException(e);
      }
    }
    
    return createSuccessResult(resolvedProcessorId);
  }
  
  /**
   * Casts the argument to a list of the configuration property CDT type, then wraps each record as
   * a typed value and builds a ConfigurationProperty model from it. Any exception thrown by the
   * cast or the conversion is replaced by an IllegalArgumentException that quotes the argument.
   */
  private List<ConfigurationProperty> getConvertedProperties(Value<?>[] args, Session session) {
    Value<?> arg = args[CONFIGURATION_ARG_INDEX];
    try {
      Value<Record[]> castArg = Type.getType(ConfigurationPropertyConstants.QNAME)
          .listOf()
          .cast(arg, session);
      Record[] values = castArg.getValue();
      return Arrays.stream(values).map(v -> (Value<Record>)Type.getType(ConfigurationPropertyConstants.QNAME).valueOf(v))
          .map(v -> (ConfigurationProperty) CdtModelFactory.create(v))
          .collect(Collectors.toList());
    } catch(Exception e) {
      throw new IllegalArgumentException("Invalid parameter at index "+ CONFIGURATION_ARG_INDEX +". Expected a list of non-null ConfigurationProperties for Google but received" + arg);
    }
  }
  
  private String getCurrentProcessorId(List<ConfigurationProperty> properties) {
    // Matches properties on the processor id property's name, and the first match in list order
    // wins over duplicates. The value is unwrapped from its variant and cast to String, so a
    // non-string value fails with a ClassCastException.
    return properties.stream().filter(prop -> GOOGLE_PROCESSOR_ID_PROPERTY.getName().equals(prop.getKey()))
        .map(ConfigurationProperty::getValue)
        .map(v -> (String)devariant(v).getValue())
        .findFirst()
        .orElse(null);
  }
  
  /**
   * Builds a two-entry map holding success FALSE and error set to the given key as a string.
   */
  private Value<ImmutableDictionary> createErrorResult(String errorKey){
    return MAP.valueOf(ImmutableDictionary.of(SUCCESS_KEY, FALSE,
        ERROR_KEY, STRING.valueOf(errorKey)));
  }
  
  /**
   * Builds a two-entry map holding success TRUE and processorId set to the resolved id; no error
   * entry is present.
   */
  private Value<ImmutableDictionary> createSuccessResult(String processorId){
    return MAP.valueOf(ImmutableDictionary.of(SUCCESS_KEY, TRUE,
        PROCESSOR_ID_KEY, STRING.valueOf(processorId)));
  }
  
}
