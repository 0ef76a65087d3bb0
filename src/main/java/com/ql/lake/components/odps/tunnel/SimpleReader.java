/*
 * Downloads the rows of one table, or of one of its partitions, through a tunnel download session
 * and hands them out one record at a time. The constructors or setters set the connection,
 * project, table and partition. open then creates the session once and opens a record reader over
 * its full record range. Callers either step with next and read current, or call read to step and
 * map the record through a consumer in one call. The counter tracks records read, and getTotal
 * gives the session's record count, so together they show progress.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.ql.lake.components.odps.ODPSHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleReader<T> implements Reader<T> {
  private Odps odps;
  private String project;
  private String table;
  /**
   * A null or empty partition makes open download the whole table instead of one partition.
   */
  private PartitionSpec partition;
  /**
   * Created by the first open and kept, so later opens build a new record reader on the same
   * session.
   */
  private TableTunnel.DownloadSession session;
  private RecordReader reader;
  /**
   * Latest record from the reader: null before the first next and again once the reader is
   * exhausted.
   */
  private Record record;
  /**
   * Counts records read since construction and is never reset, so a reopen that reads from row 0
   * again keeps adding to it.
   */
  private final AtomicLong counter = new AtomicLong(0);

  public SimpleReader() {
    this(ODPSHelper.connect());
  }

  public SimpleReader(Odps odps) {
    this.odps = odps;
    // The project defaults to the connection's default project, while table and partition stay
    // null until they are set.
    this.project = this.odps.getDefaultProject();
  }

  public SimpleReader(String project, String table) {
    this.project = project;
    this.table = table;
  }

  public SimpleReader(String project, String table, Odps odps) {
    this.project = project;
    this.table = table;
    this.odps = odps;
  }

  public SimpleReader(String project, String table, String partition) {
    this.project = project;
    this.table = table;
    this.partition = new PartitionSpec(partition);
  }

  public SimpleReader(String project, String table, String partition, Odps odps) {
    this.project = project;
    this.table = table;
    this.partition = new PartitionSpec(partition);
    this.odps = odps;
  }

  public SimpleReader(String project, String table, LinkedHashMap<String, String> partition) {
    this.project = project;
    this.table = table;
    // LinkedHashMap iterates in insertion order, so the partition columns are set in the order the
    // caller put them in.
    PartitionSpec partitionSpec = new PartitionSpec();
    for (Map.Entry<String, String> entry : partition.entrySet()) {
      partitionSpec.set(entry.getKey(), entry.getValue());
    }
    this.partition = partitionSpec;
  }

  public SimpleReader(String project, String table, LinkedHashMap<String, String> partition, Odps odps) {
    this.project = project;
    this.table = table;
    PartitionSpec partitionSpec = new PartitionSpec();
    for (Map.Entry<String, String> entry : partition.entrySet()) {
      partitionSpec.set(entry.getKey(), entry.getValue());
    }
    this.partition = partitionSpec;
    this.odps = odps;
  }

  public SimpleReader(String project, String table, PartitionSpec partition) {
    this.project = project;
    this.table = table;
    this.partition = partition;
  }

  public SimpleReader(String project, String table, PartitionSpec partition, Odps odps) {
    this.project = project;
    this.table = table;
    this.partition = partition;
    this.odps = odps;
  }

  @Override
  public Odps getOdps() {
    return this.odps;
  }

  @Override
  public void setOdps(Odps odps) {
    this.odps = odps;
  }

  @Override
  public String getProject() {
    return this.project;
  }

  @Override
  public void setProject(String project) {
    this.project = project;
  }

  @Override
  public String getTable() {
    return this.table;
  }

  @Override
  public void setTable(String table) {
    this.table = table;
  }

  @Override
  public PartitionSpec getPartition() {
    return this.partition;
  }

  @Override
  public void setPartition(PartitionSpec partition) {
    this.partition = partition;
  }

  @Override
  public long getTotal() {
    // Valid only after open. The assert fires only when assertions are enabled; otherwise a null
    // session fails on the next line.
    assert Objects.nonNull(session);
    return this.session.getRecordCount();
  }

  @Override
  public long getCounter() {
    return this.counter.get();
  }

  @Override
  public void increment(int cnt) {
    this.counter.addAndGet(cnt);
  }

  @Override
  public void open(boolean compress) throws TunnelException, IOException {
    if (this.session == null) {
      assert Objects.nonNull(this.getProject());
      assert Objects.nonNull(this.getTable());
      TableTunnel tunnel = new TableTunnel(this.getOdps());
      // An empty spec counts as no partition, so the session then covers the whole table.
      if (Objects.nonNull(this.getPartition()) && !this.getPartition().isEmpty()) {
        this.session = tunnel.createDownloadSession(this.getProject(), this.getTable(), this.getPartition());
      } else {
        this.session = tunnel.createDownloadSession(this.getProject(), this.getTable());
      }
    }
    // A second open closes the previous reader before opening a new one on the same session.
    if (Objects.nonNull(this.reader)) {
      this.reader.close();
    }
    // Reads from row 0 through the session's record count, which is every record the session
    // offers.
    this.reader = this.session.openRecordReader(0, this.session.getRecordCount(), compress);
  }

  @Override
  public T read(Consumer<T> consumer) throws IOException {
    // Reads the next record first, and returns null once the reader is exhausted.
    if (!this.next()) {
      return null;
    }
    assert Objects.nonNull(this.record);
    return consumer.apply(this.record);
  }

  public Record current() {
    return this.record;
  }

  public boolean next() throws IOException {
    // read returns null at the end of the data, and that null replaces the previous record.
    this.record = reader.read();
    if (Objects.nonNull(record)) {
      // Only real records are counted, so reaching the end leaves the counter unchanged.
      this.increment(1);
    }
    return Objects.nonNull(record);
  }

  @Override
  public void close() throws Exception {
    // Closes only the record reader; the session field stays set.
    this.reader.close();
  }
}
