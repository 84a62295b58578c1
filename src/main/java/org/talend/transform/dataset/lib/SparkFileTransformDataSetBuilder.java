/*
 * Builds a Spark pipeline that runs a mapping over input records and sends each result row to a
 * returned Dataset or to Avro, text or raw-binary files. Callers set the input config, the map
 * path and the output rows through the fluent with methods, then call build. The build step reads
 * Avro records or offset/byte rows, turns them into key/value tuples partition by partition, and
 * may cache the result. It then gives each output row its own filter by key and writes file
 * outputs at once. Rows that have no folder are kept for getOutputDataset, which gives a null map
 * until build has stored the outputs.
 */
package org.talend.transform.dataset.lib;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroJob;
import org.apache.avro.mapred.AvroOutputFormat;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.MapPartitionsFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.avro.SchemaConverters;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.talend.transform.dataflow.RowDetails;
import org.talend.transform.dataset.lib.err.OutputDatasetRejectHandler;
import org.talend.transform.signature.SignatureType;

import scala.Tuple2;

/**
 * The K and V type parameters are the key and value types of the tuples made by the transformer;
 * file output paths cast the tuples to String keys with GenericRecord, String or byte[] values.
 */
public class SparkFileTransformDataSetBuilder<K,V> extends AbstractSparkDatasetTransformBuilder {
    /**
     * Set by both withInputConfig and withSparkConfig, so whichever runs last wins; build
     * dereferences it, so one of them must be called first.
     */
    private TdmSparkDatasetConfig _tdmSparkConfig;
    protected String _mapPath;
    /**
     * When null, build never caches the transformed Dataset, even with several outputs.
     */
    protected StorageLevel _storageLevel;
    /**
     * Every output row, keyed by row id or, for withOutputPath, by the path itself; a second call
     * with the same key replaces the earlier entry, and iteration follows HashMap order, not call
     * order.
     */
    protected Map<String, RowDetails> _outputRowIdToDetails = new HashMap<>();
    /**
     * Filled only by build and holds just the rows that have no output folder.
     */
    protected Map<String, Dataset<?>> _data_o;

    public static <K, V> SparkFileTransformDataSetBuilder<K, V> anInstance() {
        return new SparkFileTransformDataSetBuilder<K, V>();
    }

    public SparkFileTransformDataSetBuilder<K,V> withInputConfig(TdmSparkDatasetConfig configParms) {
        this._tdmSparkConfig = configParms;
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withSparkConfig(TdmSparkDatasetConfig configParms) {
        this._tdmSparkConfig = configParms;
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputConfig(String rowId, String outputFolder, String elementPath, String avroSchema) {
        // The fourth constructor argument is true exactly when a folder was given; the row type is
        // fixed to MAIN.
        this._outputRowIdToDetails.put(rowId, new RowDetails(elementPath, avroSchema, outputFolder, outputFolder!=null, rowId, RowDetails.RowType.MAIN));
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputConfig(String rowId, String outputFolder, String elementPath, String avroSchema, RowDetails.RowType rowType) {
        this._outputRowIdToDetails.put(rowId, new RowDetails(elementPath, avroSchema, outputFolder, outputFolder!=null, rowId, rowType));
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputConfig(String rowId, String outputFolder, String elementPath, boolean isBinaryOutput) {
        this._outputRowIdToDetails.put(rowId, new RowDetails(elementPath, outputFolder, rowId, isBinaryOutput));
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withVersion(String version) {
        applyVersion(version);
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withComponentId(String componentId) {
        applyComponentId(componentId);
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withTransformConfig(String mapPath, StorageLevel storageLevel) {
        this._mapPath = mapPath;
        this._storageLevel = storageLevel;
        return this;
    }

    /**
     * Leaves any storage level set by an earlier call unchanged.
     */
    public SparkFileTransformDataSetBuilder<K,V> withTransformConfig(String mapPath) {
        this._mapPath = mapPath;
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputPath(String outputPath, boolean isBinaryOutput) {
        // Keys the row by its own path, so two calls with the same path keep only the last.
        this._outputRowIdToDetails.put(outputPath, new RowDetails(null, outputPath, outputPath, isBinaryOutput));
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputPath(String outputPath, String avroSchema) {
        this._outputRowIdToDetails.put(outputPath, new RowDetails(null, avroSchema, outputPath, false, outputPath, RowDetails.RowType.MAIN));
        return this;
    }

    public SparkFileTransformDataSetBuilder<K,V> withOutputPath(String outputPath) {
        this._outputRowIdToDetails.put(outputPath, new RowDetails(null, null, outputPath, false, outputPath, RowDetails.RowType.MAIN));
        return this;
    }

    @Override
    public void build(SparkSession ss) throws IOException {
        Dataset<?> data_m = buildDatasetTransformation(ss);
        // Each output filter re-reads the transformed Dataset, so without caching Spark would
        // rerun the whole mapping once per output; a single output needs no cache.
        if(_storageLevel != null && hasMultipleOutputs(RowDetails.RowType.values())) {
            data_m.persist(_storageLevel);
        }
        // Write actions for file outputs run inside this call, so build returns only after those
        // files are written.
        _data_o = transformMultipleData(ss, data_m);
    }

    public Dataset<?> buildDatasetTransformation(SparkSession spark) throws IOException {
        // Any split type other than NONE is read as offset/byte rows instead of Avro.
        if(this._tdmSparkConfig.splitType == SignatureType.NONE) {
            // Load Avro input as GenericRecords.
            Dataset<GenericRecord> inputAvro = getAvroGenericDataset(spark, this._tdmSparkConfig.getPath());
            // Build transformation
            return buildDatasetAvroTransformation(inputAvro);
        } else {
            // Read input by the configured split type as a Dataset<Row> of <Long offset, byte[] record>.
            Dataset<Row> inputBytes = this._tdmSparkConfig.getBytesDataset(spark);
            return buildSparkBytesTransformationDataset(inputBytes);
        }
    }

    public static Dataset<GenericRecord> getAvroGenericDataset(SparkSession spark, String inputPath) {
        // Needs Spark's avro data source on the classpath; the Spark schema it reports is the
        // source of the Avro schema below.
        Dataset<Row> df = spark.read().format("avro").load(inputPath);
        StructType sparkSchema = df.schema();
        // Converts the Spark struct to an Avro record schema named TopLevelRecord in namespace
        // org.generated with nullable set to false, then prints it and parses it back into a
        // Schema that the map lambda captures.
        Schema avroSchema = new Schema.Parser().parse(
                SchemaConverters.toAvroType(sparkSchema, false, "TopLevelRecord", "org.generated").toString(true));

        // convert each Row to a GenericRecord on the executors
        return df.map((MapFunction<Row, GenericRecord>) value -> {
            // Runs once per row on the executors; every record shares the one captured schema.
            GenericRecord rec = new GenericData.Record(avroSchema);
            for (String field : value.schema().fieldNames()) {
                // Looks up each field by name, so values land under the same names the Spark
                // schema uses.
                int idx = value.fieldIndex(field);
                rec.put(field, value.get(idx));
            }
            // Kryo stores each record as one opaque binary column, so the result has no
            // SQL-visible columns.
            return rec;
        }, Encoders.kryo(GenericRecord.class));
    }

    protected Dataset<Tuple2<K, V>> buildDatasetAvroTransformation(Dataset<GenericRecord> data) {
        // Only MAIN rows are passed to the transformer; REJECT rows reach it only through the
        // reject handler set below.
        DataSetDataTransformer<K,V> transformer = new DataSetDataTransformer<>(getRuntimeEngineConfig(),
                getComponentId(),
                getVersion(),
                this._mapPath,
                getRows(RowDetails.RowType.MAIN));

        // The handler is null when no REJECT row was configured.
        transformer.setRejectHandler(createRejectHandler());

        GenericAvroDatasetMapPartitionsFunction<K, V> fn = new GenericAvroDatasetMapPartitionsFunction<K, V>(transformer);
        // Each partition is transformed as one lazy stream; the encoder depends on whether the
        // MAIN row carries a schema.
        return data.mapPartitions(fn, mainRowTupleEncoder());
    }

    private Encoder<Tuple2<K, V>> mainRowTupleEncoder() {
        // Looks only at the first MAIN row in HashMap order; with no MAIN row, or one without a
        // schema string, this is false and the plain tuple encoder is used.
        boolean avroOutput = getRows(RowDetails.RowType.MAIN).values().stream().findFirst().map(rd -> rd._schemaString != null).orElse(false);
        // The cast through Encoder<?> is needed because the Avro encoder is not typed with K and
        // V.
        return avroOutput ? (Encoder<Tuple2<K, V>>) (Encoder<?>) EncodersHelper.avroKryoTupleEncoder() : EncodersHelper.tupleEncoder();
    }

    /**
     * Protected, so a subclass can supply a different key encoder.
     */
    protected Encoder<String> keyEncoder() {
        return Encoders.STRING();
    }

    /**
     * Build the Spark transformation Dataset for input rows as {@code Row} with Schema <offset: Long, data: byte[]>.
     * @param input input rows as Dataset<Row>
     */
    protected Dataset<Tuple2<K,V>> buildSparkBytesTransformationDataset(Dataset<Row> input) {
        // False when no config is set, so binary input is assumed only when the config says so.
        final boolean binaryInput = this._tdmSparkConfig != null && this._tdmSparkConfig.isBinaryInput();
        DataSetDataTransformer<K,V> transformer = new DataSetDataTransformer<>(getRuntimeEngineConfig(),
                getComponentId(),
                getVersion(),
                this._mapPath,
                getRows(RowDetails.RowType.MAIN),
                binaryInput);

        transformer.setRejectHandler(createRejectHandler());

        // The transformer is serialized with this function and shipped to each executor.
        BytesDatasetMapPartitionsFunction<K,V> fn = new BytesDatasetMapPartitionsFunction<>(transformer);
        return input.mapPartitions(fn, mainRowTupleEncoder());
    }

    private Map<String, RowDetails> getRows(RowDetails.RowType rowType) {
        // A new map on each call, so callers can change it freely; it is empty when no row has the
        // type, and it keeps the iteration order of the backing HashMap.
        Map<String, RowDetails> rowsOfType = new LinkedHashMap<>();
        for(Map.Entry<String, RowDetails> outRowIdToDetails : _outputRowIdToDetails.entrySet()) {
            if(rowType.equals(outRowIdToDetails.getValue()._type)) {
                rowsOfType.put(outRowIdToDetails.getKey(), outRowIdToDetails.getValue());
            }
        }
        return rowsOfType;
    }

    public void setInputPath(String inputPath) {
        // Does nothing
    }

    protected Map<String, Dataset<?>> transformMultipleData(SparkSession ss, Dataset<?> data_m) throws IOException {
        // Filters are lazy; nothing runs until the actions started in triggerActionIfRequired.
        Map<String, Dataset<?>> filteredOutputs = setDatasetFilters(data_m);
        return triggerActionIfRequired(ss, filteredOutputs);
    }

    private Map<String, Dataset<?>> triggerActionIfRequired(SparkSession ss, Map<String, Dataset<?>> outputs) throws IOException {
        Map<String, Dataset<?>> outputRows = new HashMap<>();
        for (Map.Entry<String, RowDetails> outputRowDetails : _outputRowIdToDetails.entrySet()) {
            String rowId = outputRowDetails.getKey();
            RowDetails outputDetails = outputRowDetails.getValue();
            // Null if the row was absent when the filters were built; every configured row gets an
            // entry there, so this does not happen within build.
            Dataset<?> data_o = outputs.get(rowId);
            // The four predicates split rows with no overlap: no folder means a Dataset; with a
            // folder, a schema string means Avro, and without one the binary flag picks binary
            // over text.
            if(isOutputAsDataset(outputDetails)) {
                // Dataset outputs stay lazy and are returned; file outputs below are written now
                // and left out of the map.
                outputRows.put(rowId, data_o);
                continue;
            }
            if(isOutputAsAvroFile(outputDetails)) {
                configOutputAsAvroFile(data_o, outputDetails, ss);
                continue;
            }
            if(isOutputAsTextFile(outputDetails)) {
                @SuppressWarnings("unchecked")
                Dataset<Tuple2<String, String>> ds = (Dataset<Tuple2<String, String>>) data_o;
                // Text outputs expect String values; a tuple holding another value type would fail
                // when the write runs.
                configOutputAsTextFile(ds, outputDetails._folderPath);
                continue;
            }
            if(isOutputAsBinaryFile(outputDetails)) {
                configOutputAsBinaryFile(data_o, outputDetails._folderPath);
            }
        }
        return outputRows;
    }

    private Map<String, Dataset<?>> setDatasetFilters(Dataset<?> data_m) throws IOException {
        Map<String, Dataset<?>> filteredOutputs = new HashMap<>();
        // Are there multiple outputs
        boolean requiresFilter = hasMultipleOutputs(RowDetails.RowType.values());
        for (Map.Entry<String, RowDetails> outputRowDetails : _outputRowIdToDetails.entrySet()) {
            RowDetails outputDetails = outputRowDetails.getValue();
            Dataset<?> data_o;
            if(requiresFilter) {
                // Copied into a local so the lambda captures only the String and not the
                // RowDetails or the builder.
                String filterKey = outputDetails._filterKey;
                @SuppressWarnings("unchecked")
                Dataset<Tuple2<String, ?>> typed_data_m = (Dataset<Tuple2<String, ?>>) data_m;
                // filter output dataset using the filter key
                data_o = typed_data_m.filter(
                        (FilterFunction<Tuple2<String, ?>> & Serializable) value ->
                                value._1().equals(filterKey)
                );
            } else {
                // A single output takes every tuple without a key check.
                data_o = data_m;
            }
            filteredOutputs.put(outputRowDetails.getKey(), data_o);
        }
        return filteredOutputs;
    }

    protected boolean hasMultipleOutputs(RowDetails.RowType... rowType) {
        // Stops as soon as a second match is found, so the loop never needs the full count.
        int outputCount = 0;
        List<RowDetails.RowType> rowTypes = Arrays.asList(rowType);
        for(RowDetails outputRowDetails : _outputRowIdToDetails.values()) {
            // A row whose type is not in the given list is skipped, so with one type passed only
            // rows of that type are counted.
            if(rowTypes.contains(outputRowDetails._type)) {
                outputCount++;
            }
            if(outputCount > 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOutputAsDataset(RowDetails outputDetails) {
        return outputDetails._folderPath == null;
    }

    private static void configOutputAsAvroFile(Dataset<?> data_o, RowDetails outputDetails, SparkSession ss) {
        // The schema is parsed again on each call from the row's schema string.
        Schema avroSchema = new Schema.Parser().parse(outputDetails._schemaString);

        // Input must be <String, GenericRecord>
        Dataset<Tuple2<String, GenericRecord>> ds = (Dataset<Tuple2<String, GenericRecord>>) data_o;

        // Configure Hadoop JobConf for AvroOutputFormat
        JobConf jobConf = new JobConf(ss.sparkContext().hadoopConfiguration());
        // AvroOutputFormat reads the writer schema from this job config, so it must be set before
        // the save.
        AvroJob.setOutputSchema(jobConf, avroSchema);

        // The String key is dropped; each GenericRecord is wrapped for the old mapred Avro output
        // format with a NullWritable value, and saveAsHadoopFile starts the Spark job.
        ds.toJavaRDD()
                .mapToPair((PairFunction<Tuple2<String, GenericRecord>, AvroWrapper<GenericRecord>, NullWritable>) value ->
                        new Tuple2<>(new AvroWrapper<>(value._2()), NullWritable.get()))
                .saveAsHadoopFile(
                        outputDetails._folderPath,
                        AvroWrapper.class,
                        NullWritable.class,
                        AvroOutputFormat.class,
                        jobConf
                );
    }

    private static void configOutputAsTextFile(Dataset<Tuple2<String, String>> ds, String outputFolder) {
        // Keeps only the value, so each tuple becomes one line of text and the key is not written.
        Dataset<String> textDs = ds.map(
                (MapFunction<Tuple2<String, String>, String> & Serializable) value -> value._2(),
                Encoders.STRING()
        );
        // Overwrite mode replaces any existing content of the folder.
        textDs.write()
                .mode(SaveMode.Overwrite)
                .text(outputFolder);
    }

    
    /**
     * Writes each partition's byte payloads back to back, with no separator, into its own file, so
     * a reader cannot recover record boundaries from the files alone.
     */
    static void configOutputAsBinaryFile(Dataset<?> data_o, String outputFolder) {
        // Cast to the typed variant: (key, byte[] payload)
        @SuppressWarnings("unchecked")
        Dataset<Tuple2<String, byte[]>> ds = (Dataset<Tuple2<String, byte[]>>) data_o;

        // 1) Clean output folder and (re)create it
        try {
            Configuration hadoopConf = SparkSession.active().sparkContext().hadoopConfiguration();
            Path outputPath = new Path(outputFolder);
            FileSystem fs = getFileSystemForPath(hadoopConf, outputPath);
            if (fs.exists(outputPath)) {
                // Deletes recursively, so any earlier content of the folder is lost before the new
                // files are written.
                fs.delete(outputPath, true); // overwrite behavior
            }
            // Recreated on the driver so every partition can create its file without racing to
            // make the folder.
            fs.mkdirs(outputPath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to prepare output directory", e);
        }

        // Obtain driver hadoop configuration for use inside the partition tasks.
        // Executor tasks run on remote JVMs, so we must pass the Hadoop config explicitly.
        Map<String, String> hadoopConfMap = new HashMap<>();
        try {
            Configuration driverConf = SparkSession.active().sparkContext().hadoopConfiguration();
            Iterator<Map.Entry<String, String>> it = driverConf.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                hadoopConfMap.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignore) {
            // If for some reason we can't read the active session conf, continue with empty map.
        }

        // 2) Write each partition as part-XXXXX and count records
        Dataset<Long> counts = ds.mapPartitions(
                (MapPartitionsFunction<Tuple2<String, byte[]>, Long> & Serializable) partition -> {
                    // Recreate the Hadoop configuration inside the executor from the captured map.
                    Configuration partitionConf = new Configuration();
                    for (Map.Entry<String, String> entry : hadoopConfMap.entrySet()) {
                        partitionConf.set(entry.getKey(), entry.getValue());
                    }

                    Path partitionOutputPath = new Path(outputFolder);
                    FileSystem partitionFs = getFileSystemForPath(partitionConf, partitionOutputPath);

                    int partitionId = TaskContext.getPartitionId();
                    // Zero-padded to at least five digits, so partition 7 writes part-00007; file
                    // names follow partition ids, not record order.
                    String fileName = String.format("part-%05d", partitionId);
                    Path partPath = new Path(partitionOutputPath, fileName);

                    long count = 0L;
                    // Overwrite is true, so a task retry replaces the partial file of a failed
                    // attempt.
                    try (FSDataOutputStream out = partitionFs.create(partPath, /*overwrite*/ true)) {
                        while (partition.hasNext()) {
                            Tuple2<String, byte[]> record = partition.next();
                            byte[] payload = record._2();
                            // Null payloads are skipped and not counted; an empty partition still
                            // leaves an empty file and a count of 0.
                            if (payload != null) {
                                out.write(payload);
                                count++;
                            }
                        }
                    }
                    // One count per partition; the collect below is the action that runs every
                    // write.
                    return Collections.singletonList(count).iterator();
                },
                Encoders.LONG()
        );

        // 3) Aggregate counts to get the total number of records written
        List<Long> partitionCounts = counts.collectAsList();
        long totalRecords = 0L;
        for (Long c : partitionCounts) {
            if (c != null) totalRecords += c;
        }

        // 4) Write the empty _SUCCESS marker file
        try {
            Configuration hadoopConf = SparkSession.active().sparkContext().hadoopConfiguration();
            // Written only after collectAsList has returned, so it appears once all partition
            // files are closed.
            Path successPath = new Path(outputFolder, "_SUCCESS");
            FileSystem fs = getFileSystemForPath(hadoopConf, successPath);
            // Create empty file
            try (FSDataOutputStream ignored = fs.create(successPath, /*overwrite*/ true)) {
                // nothing to write
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write _SUCCESS marker", e);
        }

        // Goes to the driver's standard output, not to a logger.
        System.out.println("Total records written: " + totalRecords);
    }

    private static FileSystem getFileSystemForPath(Configuration conf, Path path) throws IOException {
        // A path with no scheme, such as /tmp/out, gives a null scheme and is resolved through the
        // default filesystem.
        URI uri = path.toUri();
        String pathScheme = uri.getScheme();

        try {
            // Try the standard resolution first (respects fs.defaultFS and standard mappings).
            FileSystem fs = path.getFileSystem(conf);

            // If caller passed an explicit scheme but the FileSystem returned doesn't match,
            // attempt an explicit lookup using FileSystem.get(uri, conf).
            if (pathScheme != null && !pathScheme.equals(fs.getScheme())) {
                // Used when, for example, an s3a path resolved to a filesystem reporting another
                // scheme; any failure here is wrapped so the catch below tries once more.
                try {
                    fs = FileSystem.get(uri, conf);
                } catch (Throwable t) {
                    throw new IOException(t);
                }
            }

            return fs;
        } catch (IOException e) {
            // If path had an explicit scheme, give a clear guidance message to help ops/dev teams.
            if (pathScheme != null) {
                try {
                    return FileSystem.get(uri, conf);
                } catch (Throwable t) {
                    // Keep the original message but add an actionable fs.<scheme>.impl hint
                    String msg = "Failed to obtain a FileSystem for path '" + path.toString() + "'." +
                            "\nThe Hadoop filesystem implementation for the scheme '" + pathScheme + "' is not available on the classpath or is not properly configured." +
                            "\nEnsure the appropriate Hadoop connector JAR for the '" + pathScheme + "' scheme is on the classpath and that the property fs." +
                            pathScheme + ".impl is set to the correct FileSystem implementation class." +
                            "\nThis property can also be set via SparkConf: spark.hadoop.fs." + pathScheme + ".impl=<fully-qualified-class-name>" +
                            "\nInitial lookup error: " + e.getMessage() +
                            "\nExplicit URI lookup error: " + t.getMessage();
                    RuntimeException re = new RuntimeException(msg, t);
                    // The first lookup error is kept as suppressed, so the stack trace shows both
                    // failures.
                    re.addSuppressed(e);
                    throw re;
                }
            }

            // No scheme information: re-throw original IOException.
            throw e;
        }
    }

    protected static boolean isOutputAsAvroFile(RowDetails outputDetails) {
        return outputDetails._schemaString != null && outputDetails._folderPath != null;
    }

    protected static boolean isOutputAsTextFile(RowDetails outputDetails) {
        // With no schema and a folder, the binary flag alone decides between this and
        // isOutputAsBinaryFile.
        return outputDetails._schemaString == null && outputDetails._folderPath != null && !outputDetails._isBinaryType;
    }

    protected static boolean isOutputAsBinaryFile(RowDetails outputDetails) {
        return outputDetails._schemaString == null && outputDetails._folderPath != null && outputDetails._isBinaryType;
    }

    private OutputDatasetRejectHandler<K,V> createRejectHandler() {
        RowDetails rejectRowDetails = null;
        // Stops at the first REJECT row in HashMap order; any further REJECT rows get no handler.
        for(Map.Entry<String, RowDetails> outRowIdToDetails : _outputRowIdToDetails.entrySet()) {
            RowDetails rowDetails = outRowIdToDetails.getValue();
            if(RowDetails.RowType.REJECT.equals(rowDetails._type)) {
                rejectRowDetails = outRowIdToDetails.getValue();
                break;
            }
        }
        if(rejectRowDetails!=null) {
            // The filter key is the one setDatasetFilters later uses to route rejected tuples to
            // this row.
            return new OutputDatasetRejectHandler<K,V>(rejectRowDetails._filterKey);
        }
        return null;
    }

    public Map<String, Dataset<?>> getOutputDataset() {
        // Read-only view of the map from build; it throws NullPointerException if build has not
        // yet run.
        return Collections.unmodifiableMap(this._data_o);
    }

    /**
     * Turns each offset/byte row into zero or more result tuples, pulling rows only as downstream
     * consumers ask.
     */
    private static class BytesDatasetMapPartitionsFunction<K,V> implements MapPartitionsFunction<Row, Tuple2<K,V>> {
        private static final long serialVersionUID = 1L;
        private final DataSetDataTransformer<K,V> transformer;
        
        public BytesDatasetMapPartitionsFunction(DataSetDataTransformer<K,V> transformer) {
            this.transformer = transformer;
        }
        
        @Override
        public Iterator<Tuple2<K,V>> call(Iterator<Row> partition) throws Exception {
            // true iterator pulling from underlying partition lazily
            return new Iterator<Tuple2<K,V>>() {
                // Holds the pending results of the current row; starts empty so the first hasNext
                // pulls a row.
                private Iterator<Tuple2<K,V>> currentRecordResults = Collections.emptyIterator();

                @Override
                public boolean hasNext() {
                    // Loops past rows whose transform yields nothing, so a run of such rows never
                    // ends the stream early.
                    while (true) {
                        if (currentRecordResults.hasNext()) return true;
                        if (!partition.hasNext()) return false;

                        Row nextRow = partition.next();

                        // Column 0: record offset
                        long offset = nextRow.getLong(0);

                        // Column 1: record bytes
                        byte[] payload = nextRow.getAs(1);

                        // Each call replaces the previous row's results, which by now are used up.
                        currentRecordResults = transformer.transformBytes(offset, payload);
                        if (currentRecordResults.hasNext()) return true;

                        // else continue loop and pull next row
                    }
                }

                @Override
                public Tuple2<K,V> next() {
                    // Relies on hasNext having been called first; on a fresh iterator this calls
                    // next on the empty iterator and throws NoSuchElementException.
                    return currentRecordResults.next();
                }
            };
        }
    }

}
