/*
 * Tests the tunnel writers by uploading through the local service and reading the rows back with
 * SQL. It covers a partition upload, appending versus the default truncate, deferred commit, and
 * ConcurrencyWriter running six producers on two sub-writers, with a check that every row arrives
 * once and that a failing producer makes submit throw.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.data.Record;
import com.ql.lake.components.odps.StandIn;
import com.ql.lake.components.odps.sql.Query;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class WriterTest {

    /**
     * StandIn.connect runs when each test instance is built, so the local service and its defaults
     * exist before any test body.
     */
    private final Query query = new Query(StandIn.connect());

    private static void write(Writer writer, long... ids) throws IOException {
        for (long id : ids) {
            Record record = writer.getSession().newRecord();
            record.setBigint("id", id);
            // The name is always n followed by the id, which the CONCAT check in the concurrency
            // test relies on.
            record.setString("name", "n" + id);
            writer.write(record);
        }
    }

    private List<String> rows(String sql) throws Exception {
        // Formats each row as id:name from its first two columns.
        return query.query(sql, r -> r.getBigint(0) + ":" + r.getString(1));
    }

    @Test
    public void simpleWriterUploadsIntoAPartition() throws Exception {
        StandIn.table("w_part", "(id BIGINT, name STRING) PARTITIONED BY (ds STRING)");
        SimpleWriter writer = new SimpleWriter(StandIn.PROJECT, "w_part", "ds=1", StandIn.connect());
        writer.open(true);
        write(writer, 1, 2, 3);
        writer.close();
        assertEquals(3, writer.getTotal());
        assertEquals(Arrays.asList("1:n1", "2:n2", "3:n3"), rows("SELECT id, name FROM w_part WHERE ds = '1' ORDER BY id"));
    }

    @Test
    public void truncateEmptiesOnlyTheNamedPartitionAndOffAppends() throws Exception {
        StandIn.table("w_trunc", "(id BIGINT, name STRING) PARTITIONED BY (ds STRING)",
                "INSERT INTO w_trunc VALUES (1, 'old', '1'), (2, 'old', '2')");
        SimpleWriter append = new SimpleWriter(StandIn.PROJECT, "w_trunc", "ds=1", StandIn.connect());
        append.setTruncate(false);
        append.open(false);
        write(append, 3);
        append.close();
        // With truncate off the old row 1 stays next to the new row 3.
        assertEquals(Arrays.asList("1:old", "3:n3"), rows("SELECT id, name FROM w_trunc WHERE ds = '1' ORDER BY id"));

        // This writer leaves truncate as built, and the result shows it empties ds=1: old row 1
        // and appended row 3 go, row 2 in ds=2 stays.
        SimpleWriter replace = new SimpleWriter(StandIn.PROJECT, "w_trunc", "ds=1", StandIn.connect());
        replace.open(false);
        write(replace, 4);
        replace.close();
        assertEquals(Arrays.asList("2:old", "4:n4"), rows("SELECT id, name FROM w_trunc ORDER BY id"));
    }

    @Test
    public void withoutAutoCommitNothingIsVisibleUntilCommit() throws Exception {
        StandIn.table("w_commit", "(id BIGINT, name STRING)");
        SimpleWriter writer = new SimpleWriter(StandIn.PROJECT, "w_commit", StandIn.connect());
        writer.setAutoCommit(false);
        writer.open(true);
        write(writer, 1, 2);
        writer.close();
        // close alone does not make rows visible when autoCommit is off; only commit does.
        assertEquals(0, rows("SELECT id, name FROM w_commit").size());
        writer.commit();
        assertEquals(Arrays.asList("1:n1", "2:n2"), rows("SELECT id, name FROM w_commit ORDER BY id"));
    }

    /**
     * Six producers on two sub-writers: the short odd ones end first, so that their thread takes the
     * next even producer while the long one before it still writes to the same sub-writer.
     */
    @Test
    public void concurrencyWriterUploadsEveryProducedRowOnce() throws Exception {
        // The old row with id -1 must be removed by the writer's default truncate, or the counts
        // below would be 15001.
        StandIn.table("w_many", "(id BIGINT, name STRING)", "INSERT INTO w_many VALUES (-1, 'old')");
        ConcurrencyWriter writer = new ConcurrencyWriter(StandIn.PROJECT, "w_many", StandIn.connect());
        writer.setSize(2);
        writer.open(true);
        List<Producer> producers = new ArrayList<>();
        for (int p = 0; p < 6; p++) {
            // Producer p starts at p * 4000, so ranges never overlap; even ones write 4000 ids and
            // odd ones 1000, giving 3 * 4000 + 3 * 1000 = 15000 rows.
            long first = p * 4000L;
            long last = first + (p % 2 == 0 ? 4000 : 1000);
            producers.add(w -> {
                for (long id = first; id < last; id++) {
                    write(w, id);
                }
            });
        }
        writer.submit(producers);
        writer.close();
        assertEquals(15000, writer.getTotal());
        Record counts = query.query("SELECT COUNT(*), COUNT(DISTINCT id), SUM(CASE WHEN name = CONCAT('n', id) THEN 1 ELSE 0 END)"
                + " FROM w_many").get(0);
        // Equal total, distinct and matching-name counts mean no row was lost, duplicated or mixed
        // with another row's values.
        assertEquals(Arrays.asList(15000L, 15000L, 15000L), Arrays.asList(counts.toArray()));

        ConcurrencyWriter failing = new ConcurrencyWriter(StandIn.PROJECT, "w_many", StandIn.connect());
        // Truncate off, so this failing run does not empty w_many before it throws.
        failing.setTruncate(false);
        failing.open(true);
        producers.set(1, w -> {
            throw new IOException("producer failed");
        });
        assertThrows(IOException.class, () -> failing.submit(producers));
    }
}
