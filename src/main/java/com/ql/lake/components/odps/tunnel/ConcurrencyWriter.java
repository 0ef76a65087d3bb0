package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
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

/**
 * Writes to one table or partition through a single shared upload session and size sub-writers fed
 * by a pool. The order of use is open, then submit, then close, which commits while autoCommit is
 * on.
 */
public class ConcurrencyWriter implements Writer {

    private Odps odps;

    private String project;
    private String table;
    private PartitionSpec partition;
    /**
     * Passed to every sub-writer in open, so it must be set before open.
     */
    private String format = "yyyy-MM-dd HH:mm:ss";
    private TableTunnel.UploadSession session;
    private final Map<Integer, Writer> writers = new HashMap<>();
    /**
     * Number of sub-writers and pool threads; set it before open.
     */
    private int size = 8;
    private boolean autoCommit = true;
    private boolean truncate = true;
    private ExecutorService executor;

    public ConcurrencyWriter() {
        this(ODPSHelper.connect());
    }

    public ConcurrencyWriter(Odps odps) {
        this.odps = odps;
        this.project = this.odps.getDefaultProject();
    }

    /**
     * 构造器，从指定项目，指定表中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     */
    public ConcurrencyWriter(String project, String table) {
        // odps stays null here, so setOdps must be called before open.
        this.project = project;
        this.table = table;
    }

    /**
     * 构造器，通过指定odps连接，向指定项目、指定表中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param odps 指定的odps链接
     */
    public ConcurrencyWriter(String project, String table, Odps odps) {
        this.project = project;
        this.table = table;
        this.odps = odps;
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, String partition) {
        this.project = project;
        this.table = table;
        this.partition = new PartitionSpec(partition);
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, String partition, Odps odps) {
        this.project = project;
        this.table = table;
        this.partition = new PartitionSpec(partition);
        this.odps = odps;
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, LinkedHashMap<String, String> partition) {
        this.project = project;
        this.table = table;
        PartitionSpec partitionSpec = new PartitionSpec();
        for (Map.Entry<String, String> entry : partition.entrySet()) {
            partitionSpec.set(entry.getKey(), entry.getValue());
        }
        this.partition = partitionSpec;
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, LinkedHashMap<String, String> partition, Odps odps) {
        this.project = project;
        this.table = table;
        PartitionSpec partitionSpec = new PartitionSpec();
        for (Map.Entry<String, String> entry : partition.entrySet()) {
            partitionSpec.set(entry.getKey(), entry.getValue());
        }
        this.partition = partitionSpec;
        this.odps = odps;
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, PartitionSpec partition) {
        this.project = project;
        this.table = table;
        this.partition = partition;
    }

    /**
     * 构造器，从指定项目，指定表、指定分区中写入
     * @param project 目标项目名称
     * @param table 目标表名称
     * @param partition 目标分区名称
     */
    public ConcurrencyWriter(String project, String table, PartitionSpec partition, Odps odps) {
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
     * 获取项目名
     * @return 项目名
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * 设置项目名
     * @param project 项目名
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

    /**
     * 获取Tunnel的upload session
     * @return upload session
     */
    @Override
    public TableTunnel.UploadSession getSession() {
        return session;
    }

    /**
     * 设置Tunnel的upload session
     * @param session upload session
     */
    @Override
    public void setSession(TableTunnel.UploadSession session) {
        this.session = session;
    }

    /**
     * 获取是否自动提交
     * @return 是否自动提交
     */
    @Override
    public boolean getAutoCommit() {
        return autoCommit;
    }

    /**
     * 设置是否自动提交
     * @param autoCommit 是否自动提交
     */
    @Override
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * 获取是否自动清空表【覆盖】
     * @return 是否自动清空表
     */
    @Override
    public boolean getTruncate() {
        return truncate;
    }

    /**
     * 设置是否自动清空表【覆盖】
     * @param truncate 是否自动清空表
     */
    @Override
    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    /**
     * 获取日期格式
     * 日期和时间模式定义了一种语法
     * 在该语法中，定义了日期和时间格式如何来表示和解析日期和时间。
     *
     * 日期和时间模式具有以下形式：
     *      yyyy/MM/dd HH:mm:ss
     *      yyyy-MM-dd HH:mm:ss
     *      yyyyMMddHHmmss
     *      等
     *
     * @return 日期格式描述
     */
    @Override
    public String getFormat() {
        return format;
    }

    /**
     * 设置日期格式
     * 日期和时间模式定义了一种语法
     * 在该语法中，定义了日期和时间格式如何来表示和解析日期和时间。
     *
     * 日期和时间模式具有以下形式：
     *      yyyy/MM/dd HH:mm:ss
     *      yyyy-MM-dd HH:mm:ss
     *      yyyyMMddHHmmss
     *      等
     *
     * @param format 日期格式描述
     */
    @Override
    public void setFormat(String format) {
        this.format = format;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 写入单条记录
     * 本类不支持，默认实现为空方法，请使用submit
     *
     * @param record 待写入的记录
     * @throws IOException IO异常出现
     */
    @Override
    public void write(Record record) throws IOException {
    }

    /**
     * 获取已写入的总数，即各个子Writer的总数之和
     */
    @Override
    public long getTotal() {
        return writers.values().stream().mapToLong(Writer::getTotal).sum();
    }

    /**
     * 增加计数器
     * 本类不支持，默认实现为空方法
     *
     * @param cnt 增加的数量
     */
    @Override
    public void increment(int cnt) {

    }

    /**
     * The order is truncate, then session, then sub-writers. If a later step fails, whatever
     * truncate did stays in place.
     */
    @Override
    public void open(boolean compress) throws OdpsException {
        assert getProject() != null;
        assert getTable() != null;

        // 清空表或分区
        truncate();

        TableTunnel tunnel = new TableTunnel(getOdps());
        // An empty PartitionSpec counts as no partition.
        if (getPartition() != null && !getPartition().isEmpty()) {
            session = tunnel.createUploadSession(getProject(), getTable(), getPartition());
        } else {
            session = tunnel.createUploadSession(getProject(), getTable());
        }

        for (int i = 0; i < getSize(); i++) {
            SimpleWriter writer = new SimpleWriter(getProject(), getTable(), getPartition(), getOdps());
            // Sub-writers neither commit nor truncate on their own. They all share this one
            // session, which close commits once.
            writer.setAutoCommit(false);
            writer.setTruncate(false);
            writer.setFormat(getFormat());
            // The shared session is set before the sub-writer's open runs.
            writer.setSession(session);
            writer.open(compress);
            // Keys are 0..size-1; submit relies on this to pick a writer by index.
            writers.put(i, writer);
        }
        executor = Executors.newFixedThreadPool(getSize());
    }

    /**
     * Producers are assigned round-robin. With 10 producers and 8 writers, producers 0 and 8 share
     * writer 0, and producers 1 and 9 share writer 1. With more producers than writers, two tasks
     * may use one writer at the same time, and its synchronized write keeps their records apart.
     * Call open first, otherwise writers.size() is zero and the modulo throws. A producer that
     * failed surfaces as IOException once all have finished.
     */
    public void submit(List<Producer> producers) throws InterruptedException, IOException {
        List<Future<Long>> futures = new ArrayList<>();
        for (int i = 0; i < producers.size(); i++) {
            int index = i % writers.size();
            Producer producer = producers.get(i);
            futures.add(executor.submit(() -> {
                Writer writer = writers.get(index);
                producer.apply(writer);
                return writer.getTotal();
            }));
        }
        // Submit works once per open, and this call blocks until every producer has finished.
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        for (Future<Long> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Every sub-writer is closed before the single commit of the shared session, which is
        // made only while autoCommit is on.
        for (Writer writer : writers.values()) {
            writer.close();
        }
        if (getAutoCommit()) {
            getSession().commit();
        }
    }
}
