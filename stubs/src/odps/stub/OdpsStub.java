/*
 * Stand-in of the ODPS (MaxCompute) service for local runs and tests: not the real service.
 * It answers the REST and tunnel calls that odps-sdk-core 0.52.3-public makes on this library's
 * paths (SQL instances, instance and table downloads, uploads), executes the SQL in an in-memory
 * H2 database (see SqlStore) and accepts any access id and key.
 */
package odps.stub;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.commons.proto.ProtobufRecordStreamReader;
import com.aliyun.odps.commons.proto.ProtobufRecordStreamWriter;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class OdpsStub {

    /** A finished SQL instance; a SELECT keeps its result for the instance tunnel. */
    static class Instance {
        String task;
        String error;
        SqlStore.Result result;
    }

    /** A table tunnel session: a download reads the table, an upload collects blocks until commit. */
    static class TableSession {
        PartitionSpec partition;
        TableSchema schema;
        final Map<Long, List<Record>> blocks = new TreeMap<>();
        boolean committed;
    }

    /** Answered as an error; never 5xx, which the SDK retries for minutes. */
    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final SqlStore store;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final Map<String, TableSession> sessions = new ConcurrentHashMap<>();

    private OdpsStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new SqlStore("jdbc:h2:mem:odps" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static OdpsStub start(int port) throws IOException {
        OdpsStub stub = new OdpsStub(port);
        stub.server.start();
        return stub;
    }

    /** The endpoint to give the SDK: http://127.0.0.1:PORT/api */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public static void main(String[] args) throws Exception {
        OdpsStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ODPS stand-in listening; endpoint: " + stub.getEndpoint());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        boolean tunnel = path.startsWith("/tunnel/");
        try {
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (parts.length < 4 || !"projects".equals(parts[2])) {
                throw new Failure(404, "NoSuchObject", "Unknown resource " + path);
            }
            String project = parts[3];
            String kind = parts.length > 4 ? parts[4] : "";
            String name = parts.length > 5 ? URLDecoder.decode(parts[5], "UTF-8") : null;
            String method = ex.getRequestMethod();
            if (!tunnel && "instances".equals(kind) && name == null && "POST".equals(method)) {
                createInstance(ex, project);
            } else if (!tunnel && "instances".equals(kind) && name != null) {
                instanceStatus(ex, instance(name), params);
            } else if (!tunnel && "tunnel".equals(kind)) {
                // The service answers this request with its tunnel server address; this stub
                // always names itself.
                send(ex, 200, "127.0.0.1:" + server.getAddress().getPort() + "/tunnel", "text/plain");
            } else if (tunnel && "instances".equals(kind) && name != null) {
                SqlStore.Result result = instance(name).result;
                if (result == null) {
                    throw new Failure(400, "InvalidArgument", "Instance " + name + " has no result set");
                }
                if (params.containsKey("downloads")) {
                    sendJson(ex, downloadJson(name, result.schema, result.rows.size()));
                } else {
                    long[] range = range(params);
                    sendRecords(ex, result.schema, result.rows.subList((int) range[0], (int) (range[0] + range[1])));
                }
            } else if (tunnel && "tables".equals(kind) && name != null) {
                table(ex, project, name, params);
            } else {
                throw new Failure(404, "NoSuchObject", "Unknown resource " + path);
            }
        } catch (Exception e) {
            Failure f = e instanceof Failure ? (Failure) e : new Failure(400, "InvalidArgument", String.valueOf(e.getMessage()));
            if (tunnel) {
                JsonObject error = new JsonObject();
                error.addProperty("Code", f.code);
                error.addProperty("Message", f.getMessage());
                send(ex, f.status, error.toString(), "application/json");
            } else {
                send(ex, f.status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + f.code
                        + "</Code><Message>" + escape(f.getMessage()) + "</Message><RequestId>"
                        + ids.incrementAndGet() + "</RequestId></Error>", "application/xml");
            }
        } finally {
            ex.close();
        }
    }

    /** Runs the posted SQL task at once, so the instance is Terminated when first asked. */
    private void createInstance(HttpExchange ex, String project) throws Exception {
        Element sql = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ex.getRequestBody()).getElementsByTagName("SQL").item(0);
        if (sql == null) {
            throw new Failure(400, "InvalidArgument", "Only SQL tasks are supported");
        }
        Instance instance = new Instance();
        instance.task = sql.getElementsByTagName("Name").item(0).getTextContent();
        try {
            // The real service runs the task in the background and can report it as Running; here
            // the task finishes inside this request, before the Location is sent.
            instance.result = store.execute(project, sql.getElementsByTagName("Query").item(0).getTextContent());
        } catch (Exception e) {
            instance.error = "ODPS-0130071: " + e.getMessage();
        }
        String id = String.format("%tY%<tm%<td%<tH%<tM%<tS%06d", new Date(), ids.incrementAndGet());
        instances.put(id, instance);
        ex.getResponseHeaders().set("Location", getEndpoint() + "/projects/" + project + "/instances/" + id);
        ex.sendResponseHeaders(201, -1);
    }

    private void instanceStatus(HttpExchange ex, Instance instance, Map<String, String> params) throws IOException {
        if (!params.containsKey("taskstatus") && !params.containsKey("result")) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String now = format.format(new Date());
            // Both times are the moment of this status request, not when the task ran, unlike the
            // real service.
            ex.getResponseHeaders().set("x-odps-start-time", now);
            ex.getResponseHeaders().set("x-odps-end-time", now);
            send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Instance><Status>Terminated</Status></Instance>",
                    "application/xml");
            return;
        }
        String result = "<Result Format=\"text\">" + escape(instance.error == null ? "" : instance.error) + "</Result>";
        send(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Instance><Tasks><Task Type=\"SQL\"><Name>"
                + escape(instance.task) + "</Name><Status>" + (instance.error == null ? "Success" : "Failed")
                + "</Status>" + result + "</Task></Tasks></Instance>", "application/xml");
    }

    private void table(HttpExchange ex, String project, String table, Map<String, String> params) throws Exception {
        String method = ex.getRequestMethod();
        if ("POST".equals(method) && (params.containsKey("downloads") || params.containsKey("uploads"))) {
            TableSession session = new TableSession();
            session.partition = params.containsKey("partition") ? new PartitionSpec(params.get("partition")) : null;
            session.schema = store.schema(project, table);
            String id = "s" + ids.incrementAndGet();
            sessions.put(id, session);
            if (params.containsKey("downloads")) {
                sendJson(ex, downloadJson(id, session.schema, store.count(project, table, session.partition)));
            } else {
                sendJson(ex, uploadJson(id, session.schema, "normal"));
            }
            return;
        }
        String id = params.containsKey("downloadid") ? params.get("downloadid") : params.get("uploadid");
        TableSession session = id == null ? null : sessions.get(id);
        if (session == null) {
            throw new Failure(404, "NoSuchSession", "No tunnel session " + id);
        }
        if ("GET".equals(method) && params.containsKey("data")) {
            long[] range = range(params);
            sendRecords(ex, session.schema, store.rows(project, table, session.partition, session.schema, range[0], range[1]));
        } else if ("PUT".equals(method)) {
            List<Record> records = new ArrayList<>();
            ProtobufRecordStreamReader reader = new ProtobufRecordStreamReader(session.schema, null,
                    ex.getRequestBody(), option(ex.getRequestHeaders().getFirst("Content-Encoding")));
            for (Record r = reader.read(); r != null; r = reader.read()) {
                records.add(r);
            }
            synchronized (session) {
                session.blocks.put(Long.parseLong(params.get("blockid")), records);
            }
            send(ex, 200, "", "text/plain");
        } else if ("POST".equals(method)) {
            synchronized (session) {
                if (session.committed) {
                    throw new Failure(400, "StatusConflict", "Upload session " + id + " is committed");
                }
                List<Record> records = new ArrayList<>();
                session.blocks.values().forEach(records::addAll);
                // The block list the SDK sends in the commit body is not read; every block
                // received for the session is inserted, in blockid order, whether or not the list
                // names it.
                store.insert(project, table, session.partition, session.schema, records);
                session.committed = true;
            }
            sendJson(ex, uploadJson(id, session.schema, "closed"));
        } else {
            throw new Failure(400, "InvalidArgument", "Unsupported tunnel request");
        }
    }

    private Instance instance(String id) {
        Instance instance = instances.get(id);
        if (instance == null) {
            throw new Failure(404, "NoSuchObject", "Instance not found: " + id);
        }
        return instance;
    }

    private static JsonObject downloadJson(String id, TableSchema schema, long count) {
        JsonObject json = new JsonObject();
        json.addProperty("DownloadID", id);
        json.addProperty("Status", "normal");
        json.addProperty("RecordCount", count);
        json.add("Schema", schemaJson(schema));
        return json;
    }

    private static JsonObject uploadJson(String id, TableSchema schema, String status) {
        JsonObject json = new JsonObject();
        json.addProperty("UploadID", id);
        json.addProperty("Status", status);
        json.add("Schema", schemaJson(schema));
        return json;
    }

    private static JsonObject schemaJson(TableSchema schema) {
        JsonObject json = new JsonObject();
        json.add("columns", columnsJson(schema.getColumns()));
        json.add("partitionKeys", columnsJson(schema.getPartitionColumns()));
        return json;
    }

    private static JsonArray columnsJson(List<Column> columns) {
        JsonArray array = new JsonArray();
        for (Column column : columns) {
            JsonObject c = new JsonObject();
            c.addProperty("name", column.getName());
            c.addProperty("type", column.getTypeInfo().getTypeName());
            c.addProperty("nullable", true);
            array.add(c);
        }
        return array;
    }

    /** Encodes rows of the schema's columns with the SDK's own record stream writer. */
    private static void sendRecords(HttpExchange ex, TableSchema schema, List<Object[]> rows) throws IOException {
        String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
        CompressOption option = option(encoding);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ProtobufRecordStreamWriter writer = new ProtobufRecordStreamWriter(schema, body, option);
        for (Object[] row : rows) {
            ArrayRecord record = new ArrayRecord(schema.getColumns().toArray(new Column[0]));
            for (int i = 0; i < row.length; i++) {
                record.set(i, row[i]);
            }
            writer.write(record);
        }
        writer.close();
        if (option.algorithm == CompressOption.CompressAlgorithm.ODPS_ZLIB) {
            ex.getResponseHeaders().set("Content-Encoding", "deflate");
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.size());
        ex.getResponseBody().write(body.toByteArray());
    }

    private static CompressOption option(String encoding) {
        return encoding != null && encoding.contains("deflate")
                ? new CompressOption(CompressOption.CompressAlgorithm.ODPS_ZLIB, 1, 0)
                : new CompressOption(CompressOption.CompressAlgorithm.ODPS_RAW, 0, 0);
    }

    private static long[] range(Map<String, String> params) {
        String[] range = params.get("rowrange").replaceAll("[()\\s]", "").split(",");
        return new long[]{Long.parseLong(range[0]), Long.parseLong(range[1])};
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, json.toString(), "application/json");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
