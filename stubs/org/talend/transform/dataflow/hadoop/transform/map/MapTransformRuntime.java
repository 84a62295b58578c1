// Stand-in for the map engine's runtime, which is not rebuilt: it copies the input to the result,
// changing only its form (text, bytes, Avro JSON or an Avro record of the output schema).
package org.talend.transform.dataflow.hadoop.transform.map;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;

public class MapTransformRuntime {

    /** The first output row's schema, or null when that row is text or binary. */
    private final Schema outputSchema;

    public MapTransformRuntime(String outputSchema) {
        this.outputSchema = outputSchema == null ? null : new Schema.Parser().parse(outputSchema);
    }

    public void run(Source source, Result result) throws IOException {
        if (source instanceof ObjectSource) {
            GenericRecord record = (GenericRecord) ((ObjectSource) source).getObject();
            if (result instanceof ObjectResult) {
                GenericRecord copy = new GenericData.Record(outputSchema);
                for (Schema.Field field : outputSchema.getFields()) {
                    if (record.hasField(field.name())) {
                        copy.put(field.name(), record.get(field.name()));
                    }
                }
                ((ObjectResult) result).setObject(copy);
            } else {
                write(record.toString().getBytes(StandardCharsets.UTF_8), (StreamResult) result);
            }
            return;
        }
        byte[] input = ((StreamSource) source).getInputStream().readAllBytes();
        if (!(result instanceof ObjectResult)) {
            write(input, (StreamResult) result);
            return;
        }
        String json = new String(input, StandardCharsets.UTF_8);
        if (!json.isBlank()) {
            GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(outputSchema);
            ((ObjectResult) result).setObject(reader.read(null, DecoderFactory.get().jsonDecoder(outputSchema, json)));
        }
    }

    private static void write(byte[] data, StreamResult result) throws IOException {
        Writer writer = result.getWriter();
        if (writer != null) {
            writer.write(new String(data, StandardCharsets.UTF_8));
        } else {
            OutputStream out = result.getOutputStream();
            out.write(data);
        }
    }
}
