/*
 * Holds the settings for reading one input file into Spark and turns them into a Dataset. An
 * instance is built by create, which fills in the defaults, then adjusted in place by the chained
 * with... setters, which change and return the same object. The read methods read the fields at
 * call time, so they should be called after all setters. getBytesDataset picks a reader by
 * splitType and yields (offset, payload) rows. FIXED_LENGTH goes through the FixedLengthDataSource
 * DataSource V2 source; every other accepted type copies its fields into a Hadoop Configuration
 * and reads through a matching Hadoop input format. getAvroGenericDataset reads the path as Avro
 * and yields GenericRecord objects instead.
 */
package org.talend.transform.dataset.lib;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.talend.transform.dataflow.hadoop.func.TextToBytesPairFunction;
import org.talend.transform.dataflow.hadoop.input.format.FieldsSignatureInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.SkippableTextInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.StartEndInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.StartWithSignatureInputFormat;
import org.talend.transform.dataflow.hadoop.input.format.VariableBlockedSignatureInputFormat;
import org.talend.transform.signature.SignatureType;

/**
 * All fields are public and mutable, and the with... methods change this same instance rather than
 * a copy, so a shared instance sees every later setter call.
 */
public class TdmSparkDatasetConfig implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * The DEFAULT_ values are static but not final, so any code can change them, and create uses
     * whatever values they hold at the moment it is called.
     */
    public static int DEFAULT_SKIP_LINES = 0;
    public static int DEFAULT_MIN_REC_LEN = 0;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, the default maxRecLen handed to the FIELDS,
     * VARIABLE_BLOCKED and START_WITH input formats.
     */
    public static int DEFAULT_MAX_REC_LEN = 4 * 1024 * 1024; // maxRecLen
    /**
     * 1 * 1024 * 1024 = 1048576 bytes, used only by the StartEndInputFormat branch.
     */
    public static int DEFAULT_MAX_TAG_LEN = 1 * 1024 * 1024; // maxTagLen
    public static int DEFAULT_FOOTER_LEN = 0; // by default, no file footer to exclude
    /**
     * -1 is passed unchanged to VariableBlockedSignatureInputFormat.setMaxBlkSize when no block
     * size is set.
     */
    public static int DEFAULT_MAX_BLK_SIZE = -1; // maxBlkSize
    // common and super types
    public String inputPath;
    /**
     * Selects the branch in getBytesDataset and decides the result of isBinaryInput; a null value
     * ends in the IOException branch.
     */
    public SignatureType splitType;
    public Integer skiplines; // skip the first lines
    public Integer minRecLen;
    public Integer maxRecLen; // maximum Record Length (normal read)
    public Integer maxBlkSize; // maximum Block read size (with signature type VARIABLE_BLOCKED)
    public Integer footerLen;
    // specific for FieldsSignatureInputFormat
    public String signature;
    // specific for SkippableTextInputFormat
    public String separator;
    // specific for StartWith/StartEnd input formats; the isRegex flags are "true" if the tag is a regex expression
    public String startTag;
    public String endTag;
    /**
     * isRegexStart also changes routing: a START_WITH read with a regex start tag goes through
     * StartEndInputFormat instead of StartWithSignatureInputFormat.
     */
    public boolean isRegexStart = false;
    public boolean isRegexEnd = false;
    /**
     * Set here rather than in the constructor, so create leaves it at DEFAULT_MAX_TAG_LEN unless
     * withMaxTagLen changes it.
     */
    public Integer maxTagLen = DEFAULT_MAX_TAG_LEN;

    /**
     * Private, so instances come only from create.
     */
    private TdmSparkDatasetConfig(String inputPath, SignatureType splitType, Integer skiplines, Integer minRecLen,
          Integer maxRecLen, Integer maxBlkSize, Integer footerLen, String signature, String separator, String startTag, String endTag) {
        this.inputPath = inputPath;
        this.splitType = splitType;
        this.skiplines = skiplines;
        this.minRecLen = minRecLen;
        this.maxRecLen = maxRecLen;
        this.maxBlkSize = maxBlkSize;
        this.footerLen = footerLen;
        this.signature = signature;
        this.separator = separator;
        this.startTag = startTag;
        this.endTag = endTag;
    }

    /**
     * For example, create(path, SEPARATOR) gives skiplines 0, minRecLen 0, maxRecLen 4194304,
     * maxBlkSize -1, footerLen 0, and null signature, separator and tags.
     */
    public static TdmSparkDatasetConfig create(String inputPath, SignatureType splitType) {
        return new TdmSparkDatasetConfig(inputPath, splitType, DEFAULT_SKIP_LINES, DEFAULT_MIN_REC_LEN,
                DEFAULT_MAX_REC_LEN, DEFAULT_MAX_BLK_SIZE, DEFAULT_FOOTER_LEN, null, null, null, null);
    }

    public TdmSparkDatasetConfig withSkiplines(Integer skiplines) {
        this.skiplines = skiplines;
        return this;
    }

    public TdmSparkDatasetConfig withMinRecLen(Integer minRecLen) {
        this.minRecLen = minRecLen;
        return this;
    }

    public TdmSparkDatasetConfig withMaxRecLen(Integer maxRecLen) {
        this.maxRecLen = maxRecLen;
        return this;
    }
    public TdmSparkDatasetConfig withMaxBlkSize(Integer maxBlkSize) {
        this.maxBlkSize = maxBlkSize;
        return this;
    }

    public TdmSparkDatasetConfig withMaxTagLen(Integer maxTagLen) {
        this.maxTagLen = maxTagLen;
        return this;
    }

    public TdmSparkDatasetConfig withFooterLen(Integer footerLen) {
        this.footerLen = footerLen;
        return this;
    }

    public TdmSparkDatasetConfig withSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public TdmSparkDatasetConfig withSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    /**
     * Sets the tag and its regex flag together, so the flag cannot be left over from a previous
     * tag.
     */
    public TdmSparkDatasetConfig withStartTag(String startTag, boolean isRegex) {
        this.startTag = startTag;
        this.isRegexStart = isRegex;
        return this;
    }

    public TdmSparkDatasetConfig withEndTag(String endTag, boolean isRegex) {
        this.endTag = endTag;
        this.isRegexEnd = isRegex;
        return this;
    }

    /**
     * Every branch ends in a Dataset with an offset column and a payload column; only FIXED_LENGTH
     * returns early, and the others meet at the shared RDD-to-Row conversion below.
     */
    public Dataset<Row> getBytesDataset(SparkSession spark) throws IOException {
        JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
        // Copies the context's Hadoop configuration, so the input-format settings written below
        // stay with this read and do not change the SparkContext's shared configuration.
        Configuration conf = new Configuration(jsc.hadoopConfiguration());
        JavaPairRDD<LongWritable, BytesWritable> data_i;
        // Schema for the RDD branches; both columns are non-nullable, so each pair must carry a
        // key and a value.
        StructType schema = new StructType().add("offset", DataTypes.LongType, false)
                .add("payload", DataTypes.BinaryType, false);

        if (SignatureType.FIXED_LENGTH.equals(splitType)) {
            // DataSourceV2 read path for FIXED_LENGTH
            Map<String, String> opts = new HashMap<>();
            opts.put("path", inputPath);
            // The record length comes from minRecLen; for example, withMinRecLen(80) sends "80",
            // which FixedLengthDataSource.inferSchema parses as an integer.
            opts.put("recordLength", Integer.toString(minRecLen));
            opts.put("footerLength", Integer.toString(footerLen));
            // Spark resolves the format string as the fully qualified class name of the provider,
            // so renaming or moving FixedLengthDataSource breaks this read.
            Dataset<Row> df = spark.read()
                    .format("org.talend.transform.dataset.lib.datasourceV2.FixedLengthDataSource")
                    .options(opts)
                    .load();
            // The select fixes the column order to offset then payload, matching the schema of the
            // other branches.
            return df.select("offset", "payload");
        } else if (SignatureType.SEPARATOR.equals(splitType)) {
            SkippableTextInputFormat.configSeparator(conf, this.separator);
            SkippableTextInputFormat.configSkiplines(conf, this.skiplines);
            // Text lines are turned by TextToBytesPairFunction into the same
            // LongWritable/BytesWritable pair type that the binary branches produce, so all
            // branches share the row conversion below.
            data_i = jsc.newAPIHadoopFile(inputPath, SkippableTextInputFormat.class, LongWritable.class, Text.class, conf)
                    .mapToPair(new TextToBytesPairFunction());
        } else if (SignatureType.FIELDS.equals(splitType)) {
            FieldsSignatureInputFormat.setMinRecLen(conf, this.minRecLen);
            FieldsSignatureInputFormat.setMaxRecLen(conf, this.maxRecLen);
            FieldsSignatureInputFormat.setFooterLen(conf, this.footerLen);
            FieldsSignatureInputFormat.setSignature(conf, this.signature);
            data_i = jsc.newAPIHadoopFile(inputPath, FieldsSignatureInputFormat.class,
                    LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.VARIABLE_BLOCKED.equals(splitType)) {
            VariableBlockedSignatureInputFormat.setMinRecLen(conf, this.minRecLen);
            VariableBlockedSignatureInputFormat.setMaxRecLen(conf, this.maxRecLen);
            VariableBlockedSignatureInputFormat.setMaxBlkSize(conf, this.maxBlkSize);
            data_i = jsc.newAPIHadoopFile(inputPath, VariableBlockedSignatureInputFormat.class,
                    LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.START_WITH.equals(splitType) && !isRegexStart) {
            StartWithSignatureInputFormat.setMinRecLen(conf, this.minRecLen);
            StartWithSignatureInputFormat.setMaxRecLen(conf, this.maxRecLen);
            StartWithSignatureInputFormat.setFooterLen(conf, this.footerLen);
            StartWithSignatureInputFormat.setStartTag(conf, this.startTag);
            data_i = jsc.newAPIHadoopFile(inputPath, StartWithSignatureInputFormat.class,
                    LongWritable.class, BytesWritable.class, conf);
        } else if (SignatureType.START_END.equals(splitType) || (SignatureType.START_WITH.equals(splitType) && isRegexStart)) {
            StartEndInputFormat.setStartTag(conf, this.startTag, isRegexStart);
            StartEndInputFormat.setEndTag(conf, this.endTag, isRegexEnd);
            StartEndInputFormat.setMaxTagLen(conf, this.maxTagLen);
            data_i = jsc.newAPIHadoopFile(inputPath, StartEndInputFormat.class,
                    LongWritable.class, BytesWritable.class, conf);
        } else {
            // Reached for any other SignatureType and for a null splitType, since
            // constant.equals(null) is false.
            throw new IOException("Invalid type of record split " + splitType);
        }

        // BytesWritable.getBytes returns its backing buffer, which can be longer than getLength;
        // copyOf keeps only the valid bytes, for example 100 of a 150-byte buffer.
        JavaRDD<Row> rowRDD = data_i.map(t -> RowFactory.create(t._1.get(), Arrays.copyOf(t._2.getBytes(), t._2.getLength())));

        return spark.createDataFrame(rowRDD, schema);
    }

    /**
     * Reads the path as Avro, derives an Avro schema from the resulting Spark schema, and maps
     * each Row to a GenericData.Record. The kryo encoder stores each record as a single binary
     * value column.
     */
    public Dataset<GenericRecord> getAvroGenericDataset(SparkSession spark) {
        // Read Avro file using DataFrame API
        Dataset<Row> df = spark.read()
                .format("avro")
                .load(this.inputPath);

        // Convert Spark dataset (Rows) into avro GenericRecord easy to process for Avro apis (read/convert to other more specific Format)
        StructType sparkSchema = df.schema();

        // Convert Spark schema to Avro schema
        Schema avroSchema = new Schema.Parser().parse(
                SchemaConverters.toAvroType(
                            sparkSchema, false,	"TopLevelRecord", "org.generated"
                ).toString(true));

        // Convert each Row of the DataFrame to a GenericRecord
        return df.map((MapFunction<Row, GenericRecord>) row -> {
            GenericData.Record record = new GenericData.Record(avroSchema);
            // Names line up because avroSchema was derived from this same Spark schema, so each
            // field name exists in the record.
            for (StructField field : row.schema().fields()) {
                 record.put(field.name(), row.getAs(field.name()));
            }
            return record;
        }, Encoders.kryo(GenericRecord.class));
    }

    public String getPath() {
        return inputPath;
    }

    /**
     * True for the three byte-oriented split types; SEPARATOR, START_WITH, START_END and null give
     * false.
     */
    public boolean isBinaryInput() {
        return SignatureType.FIXED_LENGTH.equals(splitType)
         || SignatureType.FIELDS.equals(splitType)
         || SignatureType.VARIABLE_BLOCKED.equals(splitType);
    }
}
