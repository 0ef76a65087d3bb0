/*
 * Contract for a table reader: target client, project, table and partition, progress counts, open,
 * per-record read and close. The String and map forms of setPartition build a PartitionSpec and
 * pass it to the PartitionSpec setter, so implementations override only that setter.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public interface Reader<T> extends AutoCloseable {
    Odps getOdps();

    void setOdps(Odps odps);

    String getProject();

    void setProject(String project);

    String getTable();

    void setTable(String table);

    PartitionSpec getPartition();

    void setPartition(PartitionSpec partition);

    default void setPartition(String partition) {
        setPartition(new PartitionSpec(partition));
    }

    /**
     * Columns are added in LinkedHashMap insertion order, so the spec keeps the caller's column
     * order.
     */
    default void setPartition(LinkedHashMap<String, String> partition) {
        PartitionSpec partitionSpec = new PartitionSpec();
        for (Map.Entry<String, String> entry : partition.entrySet()) {
            partitionSpec.set(entry.getKey(), entry.getValue());
        }
        setPartition(partitionSpec);
    }

    /**
     * 获取待读取的总数
     *
     * @return 总数
     */
    long getTotal();

    /**
     * 获取已经载入的总数
     *
     * @return 已载入总数
     */
    long getCounter();

    /**
     * 增加计数器
     *
     * @param cnt 增加的数量
     */
    void increment(int cnt);


    /**
     * 打开Reader，准备读取数据
     *
     * @throws OdpsException 如果打开失败，则抛出异常
     */
    default void open() throws OdpsException, IOException {
        // Compression is on by default.
        open(true);
    }

    /**
     * 打开Reader，准备读取数据
     *
     * @param compress 是否在载入的时候压缩数据
     * @throws OdpsException 如果打开失败，则抛出异常
     */
    void open(boolean compress) throws OdpsException, IOException;

    /**
     * 读取单条数据，并用Consumer处理。
     *
     * @param consumer 读取数据的action
     * @return 读取数据的结果T，若读取完返回null
     * @throws IOException 如果读取失败，则抛出异常
     */
    T read(Consumer<T> consumer) throws IOException;
}
