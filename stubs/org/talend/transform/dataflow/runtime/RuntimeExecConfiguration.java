// Stand-in for the dataflow runtime's RuntimeExecConfiguration: the settings a transform runs with.
package org.talend.transform.dataflow.runtime;

import java.io.Serializable;
import java.util.Map;

public class RuntimeExecConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private long maxIdlePeriod;

    private boolean dieOnError;

    private Map<String, Object> executionProperties;

    private boolean requiresMultipleSources;

    private boolean requiresMultipleResults;

    private boolean requiresEclipseRuntime;

    private boolean requiresDSQLRuntime;

    public void setMaxIdlePeriod(long maxIdlePeriod) {
        this.maxIdlePeriod = maxIdlePeriod;
    }

    public boolean isDieOnError() {
        return dieOnError;
    }

    public void setDieOnError(boolean dieOnError) {
        this.dieOnError = dieOnError;
    }

    public void setExecutionProperties(Map<String, Object> executionProperties) {
        this.executionProperties = executionProperties;
    }

    public void setRequiresMultipleSources(boolean requiresMultipleSources) {
        this.requiresMultipleSources = requiresMultipleSources;
    }

    public boolean isRequiresMultipleResults() {
        return requiresMultipleResults;
    }

    public void setRequiresMultipleResults(boolean requiresMultipleResults) {
        this.requiresMultipleResults = requiresMultipleResults;
    }

    public void setRequiresEclipseRuntime(boolean requiresEclipseRuntime) {
        this.requiresEclipseRuntime = requiresEclipseRuntime;
    }

    public void setRequiresDSQLRuntime(boolean requiresDSQLRuntime) {
        this.requiresDSQLRuntime = requiresDSQLRuntime;
    }
}
