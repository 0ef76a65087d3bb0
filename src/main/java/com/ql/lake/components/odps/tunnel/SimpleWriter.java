/*
 * Uploads records into one table, or one of its partitions, through a tunnel upload session and a
 * buffered writer. The constructors or setters set the connection, project, table and partition.
 * open creates the upload session once, unless setSession already supplied one, and then opens a
 * buffered writer on it. write pushes each record into that writer and adds it to total. close
 * closes the writer and then, with autoCommit on, commits the session. With autoCommit off, the
 * caller commits through commit.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.TunnelBufferedWriter;
import com.ql.lake.components.odps.ODPSHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleWriter implements Writer {
  private Odps odps;
  private String project;
  private String table;
  private PartitionSpec partition;
  /**
   * Date-time pattern string, kept for callers through getFormat and setFormat.
   */
  private String format = "yyyy-MM-dd HH:mm:ss";
  /**
   * Number of records passed through write; open never resets it.
   */
  private AtomicLong total = new AtomicLong(0);
  /**
   * Can be preset with setSession, in which case open reuses it instead of creating a new one.
   */
  private TableTunnel.UploadSession session;
  private TunnelBufferedWriter writer;
  /**
   * When true, close commits the session and commit returns without doing anything.
   */
  private boolean autoCommit = true;
  private boolean truncate = true;

  public SimpleWriter() {
    this(ODPSHelper.connect());
  }

  public SimpleWriter(Odps odps) {
    this.odps = odps;
    // The project defaults to the connection's default project, while table and partition stay
    // null until they are set.
    project = this.odps.getDefaultProject();
  }

  public SimpleWriter(String project, String table) {
    this.project = project;
    this.table = table;
  }

  public SimpleWriter(String project, String table, Odps odps) {
    this.project = project;
    this.table = table;
    this.odps = odps;
  }

  public SimpleWriter(String project, String table, String partition) {
    this.project = project;
    this.table = table;
    this.partition = new PartitionSpec(partition);
  }

  public SimpleWriter(String project, String table, String partition, Odps odps) {
    this.project = project;
    this.table = table;
    this.partition = new PartitionSpec(partition);
    this.odps = odps;
  }

  public SimpleWriter(String project, String table, LinkedHashMap<String, String> partition) {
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

  public SimpleWriter(String project, String table, LinkedHashMap<String, String> partition, Odps odps) {
    this.project = project;
    this.table = table;
    PartitionSpec partitionSpec = new PartitionSpec();
    for (Map.Entry<String, String> entry : partition.entrySet()) {
      partitionSpec.set(entry.getKey(), entry.getValue());
    }
    this.partition = partitionSpec;
    this.odps = odps;
  }

  public SimpleWriter(String project, String table, PartitionSpec partition) {
    this.project = project;
    this.table = table;
    this.partition = partition;
  }

  public SimpleWriter(String project, String table, PartitionSpec partition, Odps odps) {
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
  public TableTunnel.UploadSession getSession() {
    return this.session;
  }

  @Override
  public void setSession(TableTunnel.UploadSession session) {
    this.session = session;
  }

  @Override
  public String getFormat() {
    return this.format;
  }

  @Override
  public void setFormat(String format) {
    this.format = format;
  }

  @Override
  public long getTotal() {
    return this.total.get();
  }

  @Override
  public void increment(int cnt) {
    this.total.addAndGet(cnt);
  }

  @Override
  public boolean getAutoCommit() {
    return this.autoCommit;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  @Override
  public boolean getTruncate() {
    return this.truncate;
  }

  @Override
  public void setTruncate(boolean truncate) {
    this.truncate = truncate;
  }

  @Override
  public void open(boolean compress) throws OdpsException {
    this.truncate();
    if (this.session == null) {
      assert Objects.nonNull(this.getProject());
      assert Objects.nonNull(this.getTable());
      TableTunnel tunnel = new TableTunnel(this.getOdps());
      // An empty spec counts as no partition, so the upload targets the table itself.
      if (Objects.nonNull(this.getPartition()) && !this.getPartition().isEmpty()) {
        this.session = tunnel.createUploadSession(this.getProject(), this.getTable(), this.getPartition());
      } else {
        this.session = tunnel.createUploadSession(this.getProject(), this.getTable());
      }
    }
    // Each open opens a new buffered writer on the session; the cast requires the SDK to return
    // its TunnelBufferedWriter type.
    this.writer = (TunnelBufferedWriter) this.session.openBufferedWriter(compress);
  }

  /**
   * Synchronized, because the buffered tunnel writer is not thread-safe and ConcurrencyWriter's
   * producers may share one SimpleWriter.
   */
  @Override
  public synchronized void write(Record record) throws IOException {
    this.writer.write(record);
    // The count comes after the write, so a write that throws is not counted.
    this.increment(1);
  }

  public void commit() throws IOException, TunnelException {
    // With autoCommit on, close already commits, so this leaves the session alone.
    if (this.autoCommit){
      return;
    }
    // Commits what was uploaded through the session; close shows the expected order, with the
    // writer closed before the commit.
    this.session.commit();
  }

  @Override
  public void close() throws Exception {
    assert Objects.nonNull(this.session);
    assert Objects.nonNull(this.writer);
    // Closing first lets the buffered writer hand its remaining records to the session before any
    // commit.
    this.writer.close();
    if (this.getAutoCommit()) {
      // Only with autoCommit; otherwise commit must be called separately after close.
      this.session.commit();
    }
  }
}
