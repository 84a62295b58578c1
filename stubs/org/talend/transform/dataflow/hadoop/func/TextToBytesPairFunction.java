// Stand-in for the dataflow library's TextToBytesPairFunction: copies Hadoop's reused (offset, line) Writables.
package org.talend.transform.dataflow.hadoop.func;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

public class TextToBytesPairFunction implements PairFunction<Tuple2<LongWritable, Text>, LongWritable, BytesWritable> {

    private static final long serialVersionUID = 1L;

    @Override
    public Tuple2<LongWritable, BytesWritable> call(Tuple2<LongWritable, Text> line) {
        return new Tuple2<>(new LongWritable(line._1().get()), new BytesWritable(line._2().copyBytes()));
    }
}
