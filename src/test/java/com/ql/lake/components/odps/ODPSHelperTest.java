/*
 * Checks that the ODPSHelper account, endpoint and default project keep the values StandIn.connect
 * gave them even after later setters, and that each connect overload, with those values passed in
 * or taken from the defaults, opens a connection whose default project is StandIn.PROJECT and that
 * answers SELECT 1.
 */
package com.ql.lake.components.odps;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.ql.lake.components.odps.sql.Query;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ODPSHelperTest {

    @Test
    public void connectsWithDefaultsThatAreSetOnce() throws Exception {
        StandIn.connect();
        // Read right after the first setup, so the assertions below can tell whether the three
        // setters that follow changed anything.
        Account account = ODPSHelper.getAccount();
        String endpoint = ODPSHelper.getEndpoint();
        ODPSHelper.setAccount("other-id", "other-key");
        ODPSHelper.setEndpoint("http://127.0.0.1:1/api");
        ODPSHelper.setDefaultProject("other");
        assertSame(account, ODPSHelper.getAccount());
        assertEquals(endpoint, ODPSHelper.getEndpoint());
        assertEquals(StandIn.PROJECT, ODPSHelper.getDefaultProject());

        Odps[] connections = {
                ODPSHelper.connect(),
                ODPSHelper.connect(StandIn.PROJECT),
                ODPSHelper.connect(StandIn.PROJECT, account),
                ODPSHelper.connect(StandIn.PROJECT, account, endpoint)
        };
        for (Odps odps : connections) {
            assertEquals(StandIn.PROJECT, odps.getDefaultProject());
            assertEquals(1L, (long) new Query(odps).query("SELECT 1").get(0).getBigint(0));
        }
    }
}
