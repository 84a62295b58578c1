/*
 * Shared base for the tests. It holds one local Spark session in a static field and a temp folder
 * for each test, and provides helpers that write inputs, read Spark's part files back as bytes or
 * lines, and run a transform into an in-memory Dataset output.
 */
package org.talend.transform.dataset.lib;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.io.TempDir;

import scala.Tuple2;

/** One local Spark session for every test class, and files that the tests write and read. */
abstract class SparkTestSupport {

    /**
     * The session is static and made with getOrCreate, so every test class in the JVM shares it.
     * It runs with two local threads, the UI off, and one shuffle partition.
     */
    static final SparkSession spark = SparkSession.builder().master("local[2]").appName("dataset-lib-test")
            .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "1").getOrCreate();

    @TempDir
    Path dir;

    String write(String name, byte[] data) throws IOException {
        Path file = dir.resolve(name);
        // Parent folders are made first, so names such as "in/a.bin" work.
        Files.createDirectories(file.getParent());
        return Files.write(file, data).toString();
    }

    String write(String name, String text) throws IOException {
        return write(name, text.getBytes(UTF_8));
    }

    String folder(String name) {
        return dir.resolve(name).toString();
    }

    /** The part files of an output folder, in name order. */
    static List<Path> parts(String folder) throws IOException {
        try (Stream<Path> files = Files.list(Path.of(folder))) {
            // Only names starting with "part-" are kept, which skips _SUCCESS and dot-named
            // checksum files. Sorting by name keeps part-00000 before part-00001.
            return files.filter(f -> f.getFileName().toString().startsWith("part-")).sorted().collect(Collectors.toList());
        }
    }

    static byte[] partBytes(String folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Path part : parts(folder)) {
            out.write(Files.readAllBytes(part));
        }
        return out.toByteArray();
    }

    static List<String> lines(String folder) throws IOException {
        // String.split drops trailing empty strings, so a final newline adds no empty line. An
        // empty output gives a list holding one empty string.
        return List.of(new String(partBytes(folder), UTF_8).split("\n"));
    }

    /** Runs the transform on the input to a Dataset output and gives each value as text. */
    static List<String> transformToDataset(TdmSparkDatasetConfig input) throws IOException {
        SparkFileTransformDataSetBuilder<String, Object> builder = SparkFileTransformDataSetBuilder.<String, Object>anInstance()
                .withInputConfig(input).withOutputConfig("out", null, null, (String) null);
        builder.build(spark);
        List<String> values = new ArrayList<>();
        for (Object tuple : builder.getOutputDataset().get("out").collectAsList()) {
            // Each tuple is a (row name, value) pair, and only the value is kept, as text.
            values.add(String.valueOf(((Tuple2<?, ?>) tuple)._2()));
        }
        return values;
    }
}
