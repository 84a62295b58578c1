import org.apache.spark.sql.SparkSession;
import org.talend.transform.dataset.lib.SparkFileTransformDataSetBuilder;
import org.talend.transform.dataset.lib.TdmSparkDatasetConfig;
import org.talend.transform.signature.SignatureType;

/**
 * Reads the newline-separated records of the input path (first argument), runs them through the
 * transform and writes one line per record to the output folder (second argument).
 */
public class SeparatorToTextExample {

    public static void main(String[] args) throws Exception {
        SparkSession spark = SparkSession.builder().master("local[*]").appName("separator-to-text").getOrCreate();
        try {
            SparkFileTransformDataSetBuilder.<String, String>anInstance()
                    .withInputConfig(TdmSparkDatasetConfig.create(args[0], SignatureType.SEPARATOR))
                    .withOutputConfig("out", args[1], null, (String) null)
                    .build(spark);
        } finally {
            spark.stop();
        }
    }
}
