package com.ql.lake.components.odps;

import com.aliyun.odps.data.Record;
import com.ql.lake.components.odps.sql.Query;
import com.ql.lake.components.odps.tunnel.SimpleReader;
import com.ql.lake.components.odps.tunnel.SimpleWriter;

/**
 * The library's short example: connects through ODPSHelper to the endpoint given as its argument,
 * creates a partitioned table, writes a few rows with SimpleWriter, reads them back with
 * SimpleReader, runs a SELECT with Query.query and prints what it got.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ODPSHelper.setAccount("any-id", "any-key");
        ODPSHelper.setEndpoint(args[0]);
        ODPSHelper.setDefaultProject("demo");

        Query query = new Query();
        query.execute("DROP TABLE IF EXISTS example");
        query.execute("CREATE TABLE example (id BIGINT, name STRING) PARTITIONED BY (ds STRING)");

        SimpleWriter writer = new SimpleWriter("demo", "example", "ds=20261217", ODPSHelper.connect());
        writer.open(true);
        for (long id = 1; id <= 3; id++) {
            Record record = writer.getSession().newRecord();
            record.setBigint("id", id);
            record.setString("name", "row " + id);
            writer.write(record);
        }
        writer.close();
        System.out.println("written: " + writer.getTotal());

        SimpleReader<String> reader = new SimpleReader<>("demo", "example", "ds=20261217", ODPSHelper.connect());
        reader.open();
        String line;
        while ((line = reader.read(r -> r.getBigint("id") + " " + r.getString("name"))) != null) {
            System.out.println("read: " + line);
        }
        reader.close();

        for (Record r : query.query("SELECT ds, COUNT(*) AS n FROM example GROUP BY ds")) {
            System.out.println("query: ds=" + r.getString("ds") + " n=" + r.getBigint("n"));
        }
    }
}
