/*
 * Reads one table or partition through a single tunnel download session that is split into size
 * contiguous record ranges, each read by its own RecordReader on its own pool thread. The order of
 * use is open, then submit with one VoidConsumer per slice index, then close. read does nothing
 * here. open creates the session once and keeps it for later calls, building fresh readers and a
 * fresh pool each time. counter is shared by all worker threads and counts the records consumed
 * across slices. getTotal needs an opened session.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ConcurrencyReader implements Reader<Void> {

    /**
     * The project/table constructors leave this null; set it with setOdps before open.
     */
    private Odps odps;

    private String project;
    private String table;
    private PartitionSpec partition;
    /**
     * Created by the first open and kept afterwards, so later changes to project, table or
     * partition do not reach it.
     */
    private TableTunnel.DownloadSession session;
    /**
     * Number of slices and pool threads; change it before open, because open sizes both from it.
     */
    private int size = 8;
    /**
     * Maps each slice index, from 0 to size-1, to its reader. Touched only by the thread that
     * calls open, submit and close.
     */
    private final Map<Integer, RecordReader>readers = new HashMap<>();
    private ExecutorService executor;
    /**
     * Atomic because every worker thread adds to it at the same time.
     */
    private final AtomicLong counter = new AtomicLong(0L);


    public ConcurrencyReader() {
        this(ODPSHelper.connect());
    }

    public ConcurrencyReader(Odps odps) {
        this.odps = odps;
        // The project defaults to the client's default project; the table must still be set.
        this.project = this.odps.getDefaultProject();
    }

    public ConcurrencyReader(String project, String table) {
        this.project = project;
        this.table = table;
    }

    public ConcurrencyReader(String project, String table, Odps odps) {
        this.project = project;
        this.table = table;
        this.odps = odps;
    }

    public ConcurrencyReader(String project, String table, String partition) {
        this.project = project;
        this.table = table;
        this.partition = new PartitionSpec(partition);
    }

    public ConcurrencyReader(String project, String table, String partition, Odps odps) {
        this.project = project;
        this.table = table;
        this.partition = new PartitionSpec(partition);
        this.odps = odps;
    }

    public ConcurrencyReader(String project, String table, LinkedHashMap<String, String> partition) {
        this.project = project;
        this.table = table;
        PartitionSpec partitionSpec = new PartitionSpec();
        // Columns are added in LinkedHashMap insertion order, so the spec keeps the caller's
        // column order.
        for (Map.Entry<String, String> entry : partition.entrySet()) {
            partitionSpec.set(entry.getKey(), entry.getValue());
        }
        this.partition = partitionSpec;
    }

    public ConcurrencyReader(String project, String table, LinkedHashMap<String, String> partition, Odps odps) {
        this.project = project;
        this.table = table;
        PartitionSpec partitionSpec = new PartitionSpec();
        for (Map.Entry<String, String> entry : partition.entrySet()) {
            partitionSpec.set(entry.getKey(), entry.getValue());
        }
        this.partition = partitionSpec;
        this.odps = odps;
    }

    public ConcurrencyReader(String project, String table, PartitionSpec partition) {
        this.project = project;
        this.table = table;
        this.partition = partition;
    }

    public ConcurrencyReader(String project, String table, PartitionSpec partition, Odps odps) {
        this.project = project;
        this.table = table;
        this.partition = partition;
        this.odps = odps;
    }

    /**
     * 获取odps链接
     * @return odps对象
     */
    @Override
    public Odps getOdps() {
        return odps;
    }

    /**
     * 设置odps连接
     * @param odps odps对象
     */
    @Override
    public void setOdps(Odps odps) {
        this.odps = odps;
    }

    /**
     * 获取项目名称
     * @return 项目名称
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * 设置项目名称
     * @param project 项目名称
     */
    @Override
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * 获取表名
     * @return 表名
     */
    @Override
    public String getTable() {
        return table;
    }

    /**
     * 设置表名
     * @param table 表名
     */
    @Override
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * 获取分区表达式
     * @return 分区表达式
     */
    @Override
    public PartitionSpec getPartition() {
        return partition;
    }

    /**
     * 设置分区表达式
     * @param partition 分区表达式
     */
    @Override
    public void setPartition(PartitionSpec partition) {
        this.partition = partition;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 获取待读取的总数
     */
    @Override
    public long getTotal() {
        // The assertion runs only with assertions enabled; otherwise calling this before open
        // throws NullPointerException.
        assert session != null;
        return session.getRecordCount();
    }

    /**
     * 获取已经载入的总数
     */
    @Override
    public long getCounter() {
        return counter.get();
    }

    /**
     * 增加计数器
     *
     * @param cnt 增加的数量
     */
    @Override
    public void increment(int cnt) {
        counter.addAndGet(cnt);
    }


    /**
     * Read方法不应该被调用。
     * 请使用submit
     *
     * @param consumer 读取数据的action
     * @return 空，因为不会被调用
     * @throws IOException 如果读取失败，则抛出异常
     */
    @Override
    public Void read(Consumer<Void> consumer) throws IOException {
        // Ignores the consumer and reads nothing.
        return null;
    }

    /**
     * 打开Reader，准备读取数据
     *
     * @param compress 是否在载入的时候压缩数据
     * @throws TunnelException 如果打开失败，则抛出异常
     */
    @Override
    public void open(boolean compress) throws TunnelException, IOException {
        if (session == null) {
            assert getProject() != null;
            assert getTable() != null;
            TableTunnel tunnel = new TableTunnel(getOdps());
            // A null or empty partition downloads the whole table.
            if (getPartition() != null && !getPartition().isEmpty()) {
                session = tunnel.createDownloadSession(getProject(), getTable(), getPartition());
            } else {
                session = tunnel.createDownloadSession(getProject(), getTable());
            }
        }
        // Example: 100 records with size 8 give step 12. Slices 0 to 6 read 12 records each,
        // starting at 0, 12, …, 72, and slice 7 starts at 84 and reads the remaining 16.
        long step = getTotal() / getSize();
        // A second open closes the readers of the previous one.
        for (RecordReader reader : readers.values()) {
            reader.close();
        }

        for (int i = 0; i < getSize(); i++) {
            long start = i * step;
            // 最后一个分片读尽剩下的数据
            long length = (i == getSize() - 1) ? (session.getRecordCount() - start) : step;
            // put replaces the previous reader stored under the same index.
            readers.put(i, session.openRecordReader(start, length, compress));
        }

        // A new pool on each open, since submit shuts the pool down. Calling submit before open
        // fails because executor is still null.
        executor = Executors.newFixedThreadPool(getSize());
    }

    /**
     * 提交consumer，并开始读取
     *
     * @param consumers 消费数据的consumer列表
     * @throws InterruptedException 如果并行过程中断，则抛出异常
     * @throws IOException 如果某个分片读取或消费失败，则抛出异常
     */
    public void submit(Map<Integer, VoidConsumer> consumers) throws InterruptedException, IOException {
        // The consumer keys must equal the slice indexes; this is checked only with assertions
        // enabled.
        assert consumers.keySet().containsAll(readers.keySet()) && readers.keySet().containsAll(consumers.keySet());
        List<Future<Boolean>> futures = new ArrayList<>();
        for (int key : consumers.keySet()) {
            RecordReader reader = readers.get(key);
            VoidConsumer consumer = consumers.get(key);
            futures.add(executor.submit(() -> {
                Record r;
                // Each task reads its slice until read returns null and counts every consumed
                // record.
                while ((r = reader.read()) != null) {
                    consumer.apply(r);
                    increment(1);
                }
                return true;
            }));
        }
        // submit can be called only once per open, because the pool is shut down here.
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        // A slice whose read or consumer failed surfaces here as IOException, with the cause kept.
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * 关闭Reader，并释放资源
     *
     * @throws Exception 如果关闭失败，则抛出异常
     */
    @Override
    public void close() throws Exception {
        // The readers stay in the map after closing; a later open closes them again before
        // replacing them.
        for (RecordReader reader : readers.values()) {
            reader.close();
        }
    }
}
