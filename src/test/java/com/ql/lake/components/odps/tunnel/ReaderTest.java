/*
 * Tests the two tunnel readers against r_part, which holds two rows in partition ds=1 and six in
 * ds=2. SimpleReader is built in five ways that all name ds=1 and must each read exactly a1 and
 * b2; without a partition it reads all eight rows. ConcurrencyReader must give each of the eight
 * records to exactly one consumer, and a failing consumer must make submit throw.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.ql.lake.components.odps.StandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class ReaderTest {

    @BeforeClass
    public static void rows() throws Exception {
        // Two inserts, so the table's eight rows come from separate statements rather than one.
        StandIn.table("r_part", "(id BIGINT, name STRING) PARTITIONED BY (ds STRING)",
                "INSERT INTO r_part VALUES (1, 'a', '1'), (2, 'b', '1'), (3, 'c', '2'), (4, 'd', '2'), (5, 'e', '2')",
                "INSERT INTO r_part VALUES (6, 'f', '2'), (7, 'g', '2'), (8, 'h', '2')");
    }

    @Test
    public void simpleReaderReadsATableOrOnePartition() throws Exception {
        Odps odps = StandIn.connect();
        // A LinkedHashMap keeps partition keys in insertion order, which matters once a spec has
        // more than one key.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("ds", "1");
        SimpleReader<String> byMap = new SimpleReader<>(StandIn.PROJECT, "r_part");
        byMap.setOdps(odps);
        byMap.setPartition(map);
        // Given neither project nor connection, this reader can only succeed through the
        // ODPSHelper defaults that StandIn.connect set.
        SimpleReader<String> bySetter = new SimpleReader<>();
        bySetter.setTable("r_part");
        bySetter.setPartition("ds=1");
        List<SimpleReader<String>> readers = Arrays.asList(
                new SimpleReader<>(StandIn.PROJECT, "r_part", "ds=1", odps),
                new SimpleReader<>(StandIn.PROJECT, "r_part", map, odps),
                new SimpleReader<>(StandIn.PROJECT, "r_part", new PartitionSpec("ds=1"), odps),
                byMap, bySetter);
        for (SimpleReader<String> reader : readers) {
            reader.open();
            List<String> names = new ArrayList<>();
            String name;
            while ((name = reader.read(r -> r.getString("name") + r.getBigint("id"))) != null) {
                names.add(name);
            }
            assertEquals(Arrays.asList("a1", "b2"), names);
            assertEquals(2, reader.getTotal());
            assertEquals(2, reader.getCounter());
            // After read has returned null there is no current record.
            assertNull(reader.current());
            reader.close();
        }

        SimpleReader<String> whole = new SimpleReader<>(StandIn.PROJECT, "r_part", odps);
        whole.open(false);
        while (whole.next()) {
            assertFalse(whole.current().getString("name").isEmpty());
        }
        // Without a partition the counter covers both partitions, 2 + 6 = 8.
        assertEquals(8, whole.getCounter());
        whole.close();
    }

    @Test
    public void concurrencyReaderGivesEveryRecordToOneConsumer() throws Exception {
        ConcurrencyReader reader = new ConcurrencyReader(StandIn.PROJECT, "r_part", StandIn.connect());
        reader.setSize(3);
        reader.open();
        List<Long> ids = Collections.synchronizedList(new ArrayList<>());
        Map<Integer, VoidConsumer> consumers = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            consumers.put(i, r -> ids.add(r.getBigint("id")));
        }
        reader.submit(consumers);
        reader.close();
        // Consumers run on separate threads and add in any order, so the ids are sorted before
        // comparing.
        Collections.sort(ids);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L), ids);
        assertEquals(8, reader.getCounter());

        ConcurrencyReader failing = new ConcurrencyReader(StandIn.PROJECT, "r_part", StandIn.connect());
        failing.setSize(2);
        failing.open();
        // Now consumer 0 still adds ids and consumer 1 throws; with size 2 and key 2 removed, the
        // map matches the reader's two slots.
        consumers.put(1, r -> {
            throw new IOException("consumer failed");
        });
        consumers.remove(2);
        assertThrows(IOException.class, () -> failing.submit(consumers));
        failing.close();
    }
}
