package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;

/**
 * The order of use is: set connection, project, table and an optional partition, then open, write,
 * and close.
 */
public interface Writer extends AutoCloseable {
    Odps getOdps();

    void setOdps(Odps odps);

    String getProject();

    void setProject(String project);

    String getTable();

    void setTable(String table);

    PartitionSpec getPartition();

    void setPartition(PartitionSpec partition);

    TableTunnel.UploadSession getSession();

    void setSession(TableTunnel.UploadSession session);

    String getFormat();

    void setFormat(String format);

    /**
     * 获取已写入的总数
     *
     * @return 已写入总数
     */
    long getTotal();

    /**
     * 增加计数器
     *
     * @param cnt 增加的数量
     */
    void increment(int cnt);

    boolean getAutoCommit();

    void setAutoCommit(boolean autoCommit);

    boolean getTruncate();

    void setTruncate(boolean truncate);

    /**
     * 清空表或分区，仅在getTruncate()为true时生效。
     * 分区被删除后重新创建，以便随后的upload session能找到它。
     *
     * @throws OdpsException 如果清空失败，则抛出异常
     */
    default void truncate() throws OdpsException {
        if (!getTruncate()) {
            return;
        }
        Table table = getOdps().tables().get(getProject(), getTable());
        if (getPartition() != null && !getPartition().isEmpty()) {
            table.deletePartition(getPartition(), true);
            table.createPartition(getPartition(), true);
        } else {
            table.truncate();
        }
    }

    /**
     * 打开Writer，准备写入数据
     *
     * @param compress 是否在写入的时候压缩数据
     * @throws OdpsException 如果打开失败，则抛出异常
     */
    void open(boolean compress) throws OdpsException;

    /**
     * 写入单条记录
     *
     * @param record 待写入的记录
     * @throws IOException 如果写入失败，则抛出异常
     */
    void write(Record record) throws IOException;
}
