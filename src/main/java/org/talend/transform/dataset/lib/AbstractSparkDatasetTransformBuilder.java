/*
 * Holds what a Spark dataset transform builder needs before it runs: a component id, a version and
 * a RuntimeExecConfiguration. Subclasses set the id and the version through the protected apply
 * methods. They then call one of the applyRuntimeConfig overloads and implement build, which
 * receives the SparkSession. Every overload ends in the seven-argument form, which creates a fresh
 * configuration on each call, so the last call wins. The shorter overloads fill in an empty
 * property map, or false for the multiple-sources and multiple-results flags.
 */
package org.talend.transform.dataset.lib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.SparkSession;
import org.talend.transform.dataflow.runtime.RuntimeExecConfiguration;

public abstract class AbstractSparkDatasetTransformBuilder {

    public static boolean HAS_NO_OUTPUT_CONNECTIONS = false;
    public static boolean HAS_NO_INPUT_CONNECTIONS = false;

    /**
     * These flags are handed to RuntimeExecConfiguration. The SINGLE variants here and below are
     * false, so passing them turns the multiple-sources or multiple-results mode off.
     */
    protected static boolean REQUIRES_MULTIPLESOURCES_API = true;
    protected static boolean REQUIRES_SINGLESOURCE_API = false;

    protected static boolean REQUIRES_MULTIPLERESULTS_API = true;
    protected static boolean REQUIRES_SINGLERESULT_API = false;

    /**
     * Subclasses assemble the Spark work against the given session here. The getters below return
     * null until the matching apply methods have been called.
     */
    public abstract void build(SparkSession session) throws IOException;

    private RuntimeExecConfiguration _runtimeEngineConfig;

    private String _componentId;

    private String _version;

    /**
     * Sets the component id.
     */
    protected void applyComponentId(final String componentId) {
        this._componentId = componentId;
    }

    /**
     * Sets the component version.
     */
    protected void applyVersion(final String version) {
        _version = version;
    }

    /**
     * Builds the runtime engine configuration.
     * Execution properties with a null value are skipped.
     */
    public void applyRuntimeConfig(long maxIdlePeriod,
            final Map<String, String> executionPropertiesAsString,
            boolean dieOnError,
            boolean requiresEclipseRuntime,
            boolean requiresDSQLRuntime, 
            boolean requiresMultipleSources,
            boolean requiresMultipleResults) {

        // A new configuration replaces any earlier one, so nothing from a previous call is merged
        // in.
        _runtimeEngineConfig = new RuntimeExecConfiguration();
        _runtimeEngineConfig.setMaxIdlePeriod(maxIdlePeriod);
        _runtimeEngineConfig.setDieOnError(dieOnError);

        Map<String, Object> executionProperties = new HashMap<>();
        // The map must not be null, because its entry set is iterated directly. The String values
        // are copied into an Object-typed map.
        for (Map.Entry<String, String> propEntry : executionPropertiesAsString.entrySet()) {
             // An entry with a null value is left out, so its key is absent from the execution
             // properties rather than mapped to null.
             if (propEntry.getValue() != null) {
                 executionProperties.put(propEntry.getKey(), propEntry.getValue());
             }
         }
         
        _runtimeEngineConfig.setExecutionProperties(executionProperties);
        _runtimeEngineConfig.setRequiresMultipleSources(requiresMultipleSources);
        _runtimeEngineConfig.setRequiresMultipleResults(requiresMultipleResults);
        _runtimeEngineConfig.setRequiresEclipseRuntime(requiresEclipseRuntime);
        _runtimeEngineConfig.setRequiresDSQLRuntime(requiresDSQLRuntime);
    
    }

    
    
    public void applyRuntimeConfig(long maxIdlePeriod, 
            boolean dieOnError,
            boolean requiresEclipseRuntime,
            boolean requiresDSQLRuntime) {

        // Uses an empty property map and the single-source and single-result flags, both false.
        applyRuntimeConfig(maxIdlePeriod, 
                new HashMap<String, String>(),
                dieOnError, 
                requiresEclipseRuntime, 
                requiresDSQLRuntime,
                REQUIRES_SINGLESOURCE_API, 
                REQUIRES_SINGLERESULT_API);
    }
    
    public void applyRuntimeConfig(long maxIdlePeriod,
            final Map<String, String> executionPropertiesAsString,
            boolean dieOnError,
            boolean requiresEclipseRuntime,
            boolean requiresDSQLRuntime) {

        // Same as the full form, with single-source and single-result mode, meaning both flags are
        // false.
        applyRuntimeConfig(maxIdlePeriod, 
                executionPropertiesAsString, 
                dieOnError, 
                requiresEclipseRuntime,
                requiresDSQLRuntime, 
                REQUIRES_SINGLESOURCE_API, 
                REQUIRES_SINGLERESULT_API);

    }

    public void applyRuntimeConfig(long maxIdlePeriod, 
            boolean dieOnError, 
            boolean requiresEclipseRuntime, 
            boolean requiresDsqlRuntime, 
            boolean requiresMultipleSources, 
            boolean requiresMultipleResults) {

        // Same as the full form, but with no execution properties.
        applyRuntimeConfig(maxIdlePeriod, 
                new HashMap<String, String>(), 
                dieOnError, 
                requiresEclipseRuntime, 
                requiresDsqlRuntime,
                requiresMultipleSources,
                requiresMultipleResults);
    }

    /**
     * Null until some applyRuntimeConfig overload has run.
     */
    public RuntimeExecConfiguration getRuntimeEngineConfig() {
        return _runtimeEngineConfig;
    }

    /**
     * Returns the component id.
     */
    public String getComponentId() {
        return _componentId;
    }

    public String getVersion() {
        return _version;
    }

}
