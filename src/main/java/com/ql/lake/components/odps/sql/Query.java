/*
 * Runs SQL through SQLTask on one Odps client and returns the results as lists, lazy streams or
 * per-slice values. Each method that takes SQL appends a trailing semicolon when it is absent.
 * execute then submits the statement and, unless async, blocks until the instance succeeds. query
 * downloads the whole result through the instance tunnel into memory. queryAll wraps the
 * instance's ResultSet in a Stream and can map each record through a consumer into an Optional.
 * parallelQuery splits the result into record ranges that are read on a fixed thread pool. The
 * Instance-taking overloads read the result of an instance already run.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.ResultSet;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.tunnel.InstanceTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;
import com.ql.lake.components.odps.ODPSHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * SQL查询组件
 */
public class Query {

    /**
     * Client used by every execute; setOdps affects only later calls.
     */
    private Odps odps;

    /**
     * 默认的connect构造器
     */
    public Query() {
        // Relies on the defaults stored in ODPSHelper, so those must be set before this
        // constructor runs.
        this(ODPSHelper.connect());
    }

    /**
     * 传入odps对象
     * @param odps odps连接
     */
    public Query(Odps odps) {
        this.odps = odps;
    }

    public Odps getOdps() {
        return odps;
    }

    public Query setOdps(Odps odps) {
        this.odps = odps;
        return this;
    }

    /**
     * 执行sql语句
     * @param sql 待执行的sql语句
     * @return sql执行的实例
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     */
    public Instance execute(String sql) throws OdpsException {
        if (!sql.endsWith(";"))
            sql += ";";
        // Synchronous form: returns only after the instance has succeeded.
        return execute(sql, false);
    }

    /**
     * 执行sql语句
     * @param sql 待执行的sql语句
     * @param async 是否异步执行
     * @return sql执行的实例
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     */
    public Instance execute(String sql, boolean async) throws OdpsException {
        // For example, "select 1" becomes "select 1;".
        if (!sql.endsWith(";"))
            sql += ";";
        Instance instance = SQLTask.run(odps, sql);
        // With async true the instance is returned while it is still running, and the caller must
        // wait on it before reading results.
        if (! async) instance.waitForSuccess();
        return instance;
    }


    /**
     * 执行查询语句，同步加载全部数据
     * @param sql 待查询的sql语句
     * @return 查询到的数据
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     * @throws IOException 如果加载数据失败，则抛出IO异常
     */
    public List<Record> query(String sql) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        Instance instance = execute(sql);
        // Downloads the entire result into one in-memory list.
        return SQLTask.getResultByInstanceTunnel(instance);
    }

    public <T> List<T> query(String sql, Consumer<T> consumer) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        // The whole result is loaded first, and then each record is mapped in result order.
        List<Record> records = query(sql);
        List<T> list = new ArrayList<>();
        for(Record r : records) {
            try {
                list.add(consumer.apply(r));
            } catch (IOException e) {
                // On the first failing record the hook runs and the exception is rethrown, so
                // values already mapped are lost to the caller.
                consumer.handleException(e);
                throw e;
            }
        }
        return list;
    }

    /**
     * 查询，并创建记录的流
     * @param sql sql语句
     * @return 查询得到的记录
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     * @throws IOException 如果加载数据失败，则抛出IO异常
     */
    public Stream<Record> queryAll(String sql) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        return queryAll(sql, false);
    }

    /**
     * 查询，并创建记录的流
     * @param instance 返回的任务实例
     * @return 查询的记录
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     * @throws IOException 如果加载数据失败，则抛出IO异常
     */
    public Stream<Record> queryAll(Instance instance) throws OdpsException, IOException {
        return queryAll(instance, false);
    }

    /**
     * 并行查询，并创建记录的流
     * @param sql sql语句
     * @param parallel 是否并行查询
     * @return 查询得到的记录
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     * @throws IOException 如果加载数据失败，则抛出IO异常
     */
    public Stream<Record> queryAll(String sql, boolean parallel) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        Instance instance = execute(sql);
        return queryAll(instance, parallel);
    }

    /**
     * 并行查询，并创建记录的流
     * @param instance 返回的任务实例
     * @param parallel 是否并行查询
     * @return 查询的记录
     * @throws OdpsException 如果执行失败，则抛出ODPS异常
     * @throws IOException 如果加载数据失败，则抛出IO异常
     */
    public Stream<Record> queryAll(Instance instance, boolean parallel) throws OdpsException, IOException {
        // The stream is lazy: records are pulled from the ResultSet as the stream is consumed.
        ResultSet resultSet = SQLTask.getResultSet(instance);
        return StreamSupport.stream(resultSet.spliterator(), parallel);
    }

    public <T> Stream<Optional<T>> queryAll(String sql, Consumer2<T> consumer) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        return queryAll(sql, consumer, false);
    }

    public <T> Stream<Optional<T>> queryAll(Instance instance, Consumer2<T> consumer) throws OdpsException, IOException {
        return queryAll(instance, consumer, false);
    }

    public <T> Stream<Optional<T>> queryAll(String sql, Consumer2<T> consumer, boolean parallel) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        Instance instance = execute(sql);
        return queryAll(instance, consumer, parallel);
    }

    public <T> Stream<Optional<T>> queryAll(Instance instance, Consumer2<T> consumer, boolean parallel) throws OdpsException, IOException {
        ResultSet resultSet = SQLTask.getResultSet(instance);
        return StreamSupport.stream(
                resultSet.spliterator(),
                parallel
        ).map(r -> {
            try {
                // The schema comes from the same ResultSet for each record. If the consumer
                // returns null, Optional.of throws NullPointerException.
                return Optional.of(consumer.apply(r, resultSet.getTableSchema()));
            } catch (IOException e) {
                consumer.handleException(e);
                // A failed record becomes an empty Optional instead of ending the stream, so
                // callers must filter out empties.
                return Optional.empty();
            }
        });
    }

    public <T> Stream<Optional<T>> queryAll(String sql, Consumer3<T> consumer) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        return queryAll(sql, consumer, false);
    }

    public <T> Stream<Optional<T>> queryAll(Instance instance, Consumer3<T> consumer) throws OdpsException, IOException {
        return queryAll(instance, consumer, false);
    }

    public <T> Stream<Optional<T>> queryAll(String sql, Consumer3<T> consumer, boolean parallel) throws OdpsException, IOException {
        if (!sql.endsWith(";"))
            sql += ";";
        Instance instance = execute(sql);
        return queryAll(instance, consumer, parallel);
    }

    public <T> Stream<Optional<T>> queryAll(Instance instance, Consumer3<T> consumer, boolean parallel) throws OdpsException, IOException {
        ResultSet resultSet = SQLTask.getResultSet(instance);
        return StreamSupport.stream(
                resultSet.spliterator(),
                parallel
        ).map(r -> {
            try {
                // The count is the size of the whole result, the same value for every record.
                return Optional.of(consumer.apply(r, resultSet.getTableSchema(), resultSet.getRecordCount()));
            } catch (IOException e) {
                consumer.handleException(e);
                return Optional.empty();
            }
        });
    }

    /**
     * 并行查询
     * @param instance 查询实例
     * @param size 并行大小
     * @param action 并行查询数据的action
     * @return 查询结果
     * @throws TunnelException Tunnel异常
     * @throws IOException 数据加载异常
     */
    public <T> List<Optional<T>> parallelQuery(Instance instance, int size, ParallelQueryAction<T> action) throws TunnelException, IOException {
        // Checked only when assertions are enabled. With size 0 the division below throws
        // ArithmeticException.
        assert size > 1;
        InstanceTunnel tunnel = new InstanceTunnel(instance.getOdps());
        InstanceTunnel.DownloadSession session = tunnel.createDownloadSession(instance.getProject(), instance.getId(), false);
        long recordCount = session.getRecordCount();
        // Example: 10 records with size 3 give step 3, so the slices start at 0, 3 and 6 with
        // lengths 3, 3 and 4.
        long step = recordCount / size;

        // One thread per slice, so all slices are read at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(size);

        List<Future<Optional<T>>> futures = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            long start = i * step;
            // 最后一个分片读尽剩下的数据
            long length = (i == size - 1) ? (recordCount - start) : step;
            TunnelRecordReader reader;
            try {
                // Each slice gets its own reader on the shared download session.
                reader = session.openRecordReader(start, length);
            } catch (TunnelException | IOException e) {
                // 已提交的分片照常读完，之后线程池的线程退出
                pool.shutdown();
                throw e;
            }
            futures.add(pool.submit(() -> {
                T t = action.apply(reader);
                // A null result from the action is returned as an empty Optional.
                if (t == null) return Optional.empty();
                return Optional.of(t);
            }));
        }
        // Lets the submitted tasks finish while accepting no new ones, so awaitTermination below
        // can return.
        pool.shutdown();

        try {
            // 使用无限期等待
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            List<Optional<T>> list = new ArrayList<>();
            for (Future<Optional<T>> future : futures) {
                // Results are in slice order because the futures are read in submission order. An
                // IOException thrown by an action arrives as an ExecutionException and is wrapped
                // in an IOException.
                list.add(future.get());
            }
            return list;
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
    }

}
