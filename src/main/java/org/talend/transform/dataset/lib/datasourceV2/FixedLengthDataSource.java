/*
 * Spark DataSource V2 entry point for fixed-length files, loaded by class name from
 * TdmSparkDatasetConfig. It reports a constant offset/payload schema and passes the schema and
 * options to FixedLengthTable.
 */
package org.talend.transform.dataset.lib.datasourceV2;

import java.util.Map;

import org.apache.spark.sql.connector.catalog.Table;
import org.apache.spark.sql.connector.catalog.TableProvider;
import org.apache.spark.sql.connector.expressions.Transform;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

public class FixedLengthDataSource implements TableProvider {

    @Override
    public StructType inferSchema(CaseInsensitiveStringMap options) {
        // Fixed schema, no need to read the file; only checks that recordLength is a number
        Integer.parseInt(options.get("recordLength"));
        return new StructType()
                .add("offset", "long")
                .add("payload", "binary");
    }

    @Override
    public Table getTable(StructType schema, Transform[] partitioning, Map<String, String> properties) {
        return new FixedLengthTable(schema, properties);
    }

    /**
     * Returning true lets Spark accept a schema supplied by the caller and pass it to getTable.
     */
    @Override
    public boolean supportsExternalMetadata() {
        return true;
    }

}
