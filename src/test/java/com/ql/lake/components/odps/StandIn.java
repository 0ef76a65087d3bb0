package com.ql.lake.components.odps;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.ql.lake.components.odps.sql.Query;
import odps.stub.OdpsStub;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Starts the ODPS stand-in from stubs/ once for all tests, on a free port, and sets the
 * ODPSHelper defaults to it.
 */
public final class StandIn {
    public static final String PROJECT = "lake";

    private static OdpsStub stub;

    private StandIn() {
    }

    public static synchronized Odps connect() {
        if (stub == null) {
            try {
                stub = OdpsStub.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ODPSHelper.setAccount("any-id", "any-key");
            ODPSHelper.setEndpoint(stub.getEndpoint());
            ODPSHelper.setDefaultProject(PROJECT);
        }
        return ODPSHelper.connect();
    }

    /** (Re)creates a table from its column list, then runs the given INSERT statements. */
    public static void table(String name, String columns, String... inserts) throws OdpsException {
        Query query = new Query(connect());
        query.execute("DROP TABLE IF EXISTS " + name);
        query.execute("CREATE TABLE " + name + " " + columns);
        for (String insert : inserts) {
            query.execute(insert);
        }
    }
}
