/*
 * Exercises Query against the local service set up through StandIn: running statements with and
 * without waiting, error messages, loading and mapping whole results, streaming them with schema
 * and row totals, how a consumer's IOException is rethrown or skipped, and how parallelQuery
 * splits a result. rows() builds the shared three-row table q_rows once, and the tests that need
 * other data create their own tables, so no test changes q_rows.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.Record;
import com.ql.lake.components.odps.StandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class QueryTest {

    /**
     * ORDER BY fixes the row order, so the list assertions below can compare by position.
     */
    private static final String SELECT = "SELECT id, name FROM q_rows ORDER BY id";

    /**
     * JUnit builds this for each test after rows() has run, so StandIn.connect has already set the
     * ODPSHelper defaults by then.
     */
    private final Query query = new Query();

    @BeforeClass
    public static void rows() throws OdpsException {
        StandIn.table("q_rows", "(id BIGINT, name STRING)", "INSERT INTO q_rows VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    }

    @Test
    public void executeRunsAStatementWaitingOrNot() throws Exception {
        StandIn.table("q_exec", "(id BIGINT)");
        query.execute("INSERT INTO q_exec VALUES (1), (2)");
        // The test waits on the returned instance itself before counting, so the expected 3 (two
        // rows from the first insert plus one) holds whether or not this call waited.
        Instance instance = query.execute("INSERT INTO TABLE q_exec VALUES (3)", true);
        instance.waitForSuccess();
        assertEquals(3L, (long) query.query("SELECT COUNT(*) FROM q_exec").get(0).getBigint(0));
    }

    @Test
    public void failingStatementThrowsTheServiceMessage() {
        try {
            query.execute("SELECT nosuch FROM q_rows");
            fail();
        } catch (OdpsException e) {
            // The message is also passed as the assertion text, so a failure shows what the
            // service answered.
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
    }

    @Test
    public void queryLoadsTheWholeResult() throws Exception {
        List<Record> records = query.query(SELECT);
        assertEquals(3, records.size());
        assertEquals("c", records.get(2).getString("name"));
    }

    @Test
    public void queryMapsEveryRecord() throws Exception {
        assertEquals(Arrays.asList("a", "b", "c"), query.query(SELECT, r -> r.getString("name")));
    }

    @Test
    public void queryAllStreamsTheResult() throws Exception {
        List<Long> expected = Arrays.asList(1L, 2L, 3L);
        assertEquals(expected, query.queryAll(SELECT).map(r -> r.getBigint(0)).collect(Collectors.toList()));
        assertEquals(expected, query.queryAll(query.execute(SELECT)).map(r -> r.getBigint(0)).collect(Collectors.toList()));
        // The third call is sorted before comparing, since with true the rows are not expected in
        // ORDER BY order.
        assertEquals(expected, query.queryAll(SELECT, true).map(r -> r.getBigint(0)).sorted().collect(Collectors.toList()));
    }

    @Test
    public void queryAllMapsWithTheSchema() throws Exception {
        // Column index 1 is name, so each result reads like name=a.
        Consumer2<String> consumer = (r, schema) -> schema.getColumn(1).getName() + "=" + r.getString(1);
        assertEquals(Arrays.asList(Optional.of("name=a"), Optional.of("name=b"), Optional.of("name=c")),
                query.queryAll(SELECT, consumer).collect(Collectors.toList()));
        assertEquals(3, query.queryAll(query.execute(SELECT), consumer, true).filter(Optional::isPresent).count());
    }

    @Test
    public void queryAllPassesTheTotalCount() throws Exception {
        // total is the size of the whole result, 3, for every record, not a running position.
        Consumer3<String> consumer = (r, schema, total) -> r.getString("name") + "/" + total;
        assertEquals(Arrays.asList(Optional.of("a/3"), Optional.of("b/3"), Optional.of("c/3")),
                query.queryAll(SELECT, consumer).collect(Collectors.toList()));
    }

    @Test
    public void consumerFailureIsRethrownByQueryAndSkippedByQueryAll() throws Exception {
        IOException failure = new IOException("bad record");
        List<IOException> handled = new ArrayList<>();
        // Fails only on the record with id 2 and keeps every exception handed to handleException.
        Consumer<Long> consumer = new Consumer<Long>() {
            public Long apply(Record r) throws IOException {
                if (r.getBigint(0) == 2L) {
                    throw failure;
                }
                return r.getBigint(0);
            }

            public void handleException(IOException e) {
                handled.add(e);
            }
        };
        try {
            query.query(SELECT, consumer);
            fail();
        } catch (IOException e) {
            assertSame(failure, e);
        }
        // Exactly one handled exception means query stopped at the failing record after passing it
        // to handleException.
        assertEquals(Collections.singletonList(failure), handled);

        Consumer2<Long> consumer2 = (r, schema) -> consumer.apply(r);
        // queryAll goes on past the failing record and leaves an empty Optional in its place, so
        // ids 1 and 3 still come through.
        assertEquals(Arrays.asList(Optional.of(1L), Optional.empty(), Optional.of(3L)),
                query.queryAll(SELECT, consumer2).collect(Collectors.toList()));
    }

    @Test
    public void parallelQueryReadsSliceIIntoIndexIOnce() throws Exception {
        StandIn.table("q_eight", "(id BIGINT)", "INSERT INTO q_eight VALUES (1), (2), (3), (4), (5), (6), (7), (8)");
        // Eight rows over three slices: 8 / 3 gives two rows each to slices 0 and 1, and slice 2
        // gets the remaining four (5 to 8), each slice in list position equal to its index.
        List<Optional<List<Long>>> slices = query.parallelQuery(query.execute("SELECT id FROM q_eight ORDER BY id"), 3,
                reader -> {
                    List<Long> ids = new ArrayList<>();
                    for (Record r = reader.read(); r != null; r = reader.read()) {
                        ids.add(r.getBigint(0));
                    }
                    return ids;
                });
        assertEquals(Arrays.asList(Optional.of(Arrays.asList(1L, 2L)), Optional.of(Arrays.asList(3L, 4L)),
                Optional.of(Arrays.asList(5L, 6L, 7L, 8L))), slices);
        // A slice function that returns null gives an empty Optional at that slice's index.
        assertFalse(query.parallelQuery(query.execute("SELECT id FROM q_eight"), 2, reader -> null).get(0).isPresent());
    }
}
