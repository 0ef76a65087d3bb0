/*
 * Keeps process-wide connection defaults (account, endpoint, default project) and builds Odps
 * clients from them. Each setter stores its value only while the field is still null, using
 * double-checked locking on the class, so the first call wins and later calls are ignored. The
 * connect overloads chain from fewest to most arguments, filling each omitted argument from the
 * stored default. The setters must run before any connect call that relies on them, or that call
 * passes null for the missing value.
 */
package com.ql.lake.components.odps;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;

public class ODPSHelper {

    /**
     * Volatile so that the unlocked null check in setAccount sees an account written by another
     * thread under the lock.
     */
    private static volatile Account account;
    private static volatile String endpoint;
    private static volatile String defaultProject;

    /**
     * Only the first call creates the account; a later call with other keys leaves the first
     * account in place.
     */
    public static void setAccount(String accessId, String accessKey) {
        if (account == null) {
            synchronized (ODPSHelper.class) {
                if (account == null) {
                    account = new AliyunAccount(accessId, accessKey);
                }
            }
        }
    }

    public static Account getAccount() {
        return account;
    }

    public static void setEndpoint(String endpoint) {
        if (ODPSHelper.endpoint == null) {
            synchronized (ODPSHelper.class) {
                if (ODPSHelper.endpoint == null) {
                    ODPSHelper.endpoint = endpoint;
                }
            }
        }
    }

    public static String getEndpoint() {
        return endpoint;
    }

    public static void setDefaultProject(String defaultProject) {
        if (ODPSHelper.defaultProject == null) {
            synchronized (ODPSHelper.class) {
                if (ODPSHelper.defaultProject == null) {
                    ODPSHelper.defaultProject = defaultProject;
                }
            }
        }
    }

    public static String getDefaultProject() {
        return defaultProject;
    }

    public static Odps connect() {
        return connect(getDefaultProject());
    }

    public static Odps connect(String project) {
        return connect(project, getAccount());
    }

    public static Odps connect(String project, Account account) {
        return connect(project, account, getEndpoint());
    }

    /**
     * Every call builds a new client; nothing is cached or shared between calls.
     */
    public static Odps connect(String project, Account account, String endpoint) {
        Odps odps = new Odps(account);
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(project);
        return odps;
    }

}
