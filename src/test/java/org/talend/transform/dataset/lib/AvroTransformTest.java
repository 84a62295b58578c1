/*
 * Tests the builder on Avro input. Before each test, a folder holding one Avro file of two
 * PersonAge records is written. The tests then transform it to an Avro file in another schema and
 * to JSON text lines, read it back as GenericRecords, and in one case turn JSON lines into an Avro
 * file. The Spark session and the temp-folder helpers come from SparkTestSupport.
 */
package org.talend.transform.dataset.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.spark.sql.Dataset;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.transform.signature.SignatureType;

class AvroTransformTest extends SparkTestSupport {

    static final Schema PERSON_AGE = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"PersonAge\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}");

    String input;

    @BeforeEach
    void writeAvroInput() throws Exception {
        input = folder("in");
        // folder only resolves a path and creates nothing, so the Avro writer needs the directory
        // made first.
        new File(input).mkdirs();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<>(PERSON_AGE))
                .create(PERSON_AGE, new File(input, "people.avro"))) {
            for (String name : List.of("ann", "bob")) {
                GenericRecord person = new GenericData.Record(PERSON_AGE);
                person.put("name", name);
                // age is the name's length, so "ann" and "bob" both get age 3, which is what the
                // assertions below expect.
                person.put("age", name.length());
                writer.append(person);
            }
        }
    }

    @Test
    void avroInputToAvroFileInTheOutputSchema() throws Exception {
        String out = folder("out");
        // The output schema Person has only a name field, so the age field does not appear in the
        // written records.
        SparkFileTransformDataSetBuilder.<String, Object>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.NONE))
                .withOutputConfig("out", out, null, SeparatorTransformTest.PERSON).build(spark);
        // Only the first part file is opened, so the test expects both records to be written to
        // that single file.
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(parts(out).get(0).toFile(), new GenericDatumReader<>())) {
            assertEquals("Person", reader.getSchema().getName());
            assertEquals(List.of("{\"name\": \"ann\"}", "{\"name\": \"bob\"}"),
                    List.of(reader.next().toString(), reader.next().toString()));
        }
    }

    @Test
    void avroInputToTextFileGivesAJsonLinePerRecord() throws Exception {
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, String>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(input, SignatureType.NONE))
                .withOutputConfig("out", out, null, (String) null).build(spark);
        // Text output gives one line per record in Avro's JSON rendering, with a space after each
        // colon and comma.
        assertEquals(List.of("{\"name\": \"ann\", \"age\": 3}", "{\"name\": \"bob\", \"age\": 3}"), lines(out));
    }

    @Test
    void jsonLinesToAvroFile() throws Exception {
        // With the default SEPARATOR settings, each newline-ended JSON line is one input record,
        // and each becomes one Person record.
        String json = write("people.json", "{\"name\":\"cy\"}\n{\"name\":\"dee\"}\n");
        String out = folder("out");
        SparkFileTransformDataSetBuilder.<String, Object>anInstance()
                .withInputConfig(TdmSparkDatasetConfig.create(json, SignatureType.SEPARATOR))
                .withOutputPath(out, SeparatorTransformTest.PERSON).build(spark);
        assertEquals(List.of("cy", "dee"), SeparatorTransformTest.avroNames(out));
    }

    @Test
    void configAndBuilderReadAvroFilesAsGenericRecords() {
        // The static builder helper and the config method are both read, and each must give the
        // same records in file order.
        for (Dataset<GenericRecord> records : List.of(SparkFileTransformDataSetBuilder.getAvroGenericDataset(spark, input),
                TdmSparkDatasetConfig.create(input, SignatureType.NONE).getAvroGenericDataset(spark))) {
            assertEquals(List.of("ann:3", "bob:3"),
                    records.collectAsList().stream().map(r -> r.get("name") + ":" + r.get("age")).collect(Collectors.toList()));
        }
    }
}
