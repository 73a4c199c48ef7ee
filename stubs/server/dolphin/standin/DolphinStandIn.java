/*
 * 替身：DolphinScheduler API 服务器的替身，供测试与本地运行使用（README）。
 * 它不运行任何任务：只在内存中保存收到的流定义、实例、定时任务与日志，并据此作答；
 * 初始数据见同目录的 seed.json。只实现本模块调用的接口。
 */
package dolphin.standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class DolphinStandIn {

    private static final String BASE = "/dolphinscheduler";
    private static final Comparator<JSONObject> NEWEST_FIRST = Comparator.comparing((JSONObject o) -> o.getLong("id")).reversed();
    private static final Set<String> FINISHED = Set.of("SUCCESS", "FORCED_SUCCESS", "FAILURE", "KILL", "PAUSE", "STOP");

    private final String token;
    private final HttpServer server;
    private final AtomicLong sequence = new AtomicLong(1000);
    private final JSONObject seed;
    /** 流定义编码 -> {processDefinition, processTaskRelationList, taskDefinitionList} */
    private final Map<Long, JSONObject> definitions = new LinkedHashMap<>();
    private final Map<Long, JSONObject> instances = new LinkedHashMap<>();
    private final Map<Long, JSONObject> taskInstances = new LinkedHashMap<>();
    private final Map<Long, List<String>> logs = new HashMap<>();
    private final Map<Long, JSONObject> schedules = new LinkedHashMap<>();

    /** 平台拒绝请求：HTTP 200，success 为 false */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public DolphinStandIn(int port, String token) throws IOException {
        this.token = token;
        try (InputStream in = DolphinStandIn.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(in.readAllBytes());
        }
        for (JSONObject process : objects(seed.getJSONArray("processes"))) {
            Map<String, String> form = new HashMap<>();
            process.forEach((k, v) -> form.put(k, v instanceof String s ? s : JSON.toJSONString(v)));
            saveDefinition(process.getLongValue("projectCode"), null, form);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 参数：端口 令牌 */
    public static void main(String[] args) throws IOException {
        DolphinStandIn standIn = new DolphinStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("海豚调度替身已启动：http://localhost:" + standIn.getPort() + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            if (!token.equals(exchange.getRequestHeaders().getFirst("Token"))) {
                status = 401;
                answer = "";
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                String path = exchange.getRequestURI().getPath().substring(BASE.length());
                answer = JSON.toJSONString(new JSONObject().fluentPut("code", 0).fluentPut("msg", "success")
                        .fluentPut("data", route(exchange.getRequestMethod(), path, params))
                        .fluentPut("success", true).fluentPut("failed", false));
            }
        } catch (Refused e) {
            answer = JSON.toJSONString(new JSONObject().fluentPut("code", e.code).fluentPut("msg", e.getMessage())
                    .fluentPut("success", false).fluentPut("failed", true));
        } catch (RuntimeException e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private Object route(String method, String path, Map<String, String> q) {
        String[] m;
        switch (method + " " + path) {
            case "GET /datasources":
                return page(objects(seed.getJSONArray("dataSources")).stream()
                        .filter(like(q.get("searchVal"), "name")), q);
            case "GET /alert-groups":
                return page(objects(seed.getJSONArray("alertGroups")).stream()
                        .filter(like(q.get("searchVal"), "groupName")), q);
            case "GET /task-group/query-list-by-projectCode":
                return page(objects(seed.getJSONArray("taskGroups")).stream()
                        .filter(same(q.get("projectCode"), "projectCode")), q);
            case "GET /log/detail":
                return log(q);
            default:
        }
        if ((m = match("/projects/(\\d+)/(.+)", path)) == null)
            throw new Refused(10000, "未知接口: " + method + " " + path);
        String project = m[0];
        long p = Long.parseLong(project);
        String rest = method + " " + m[1];
        switch (rest) {
            case "GET task-definition/gen-task-codes":
                // Task codes come from the shared counter, so they are small consecutive numbers
                // after 1000, unlike DolphinScheduler, which generates large snowflake-style
                // codes.
                return Stream.generate(sequence::incrementAndGet).limit(Long.parseLong(q.get("genNum"))).toList();
            case "POST task-definition/save-single":
                return saveTask(p, q);
            case "POST process-definition":
                return saveDefinition(p, null, q);
            case "GET process-definition":
                return page(definitions.values().stream().map(d -> d.getJSONObject("processDefinition"))
                        .filter(same(project, "projectCode")), q);
            case "POST executors/start-process-instance":
                return start(p, q);
            case "POST executors/execute":
                execute(p, Long.parseLong(q.get("processInstanceId")), q.get("executeType"));
                return null;
            case "POST executors/batch-execute":
                return batch(q, id -> execute(p, id, q.get("executeType")));
            case "POST process-instances/batch-delete":
                return batch(q, id -> deleteInstance(p, id));
            case "GET process-instances":
                return page(instances.values().stream().filter(same(project, "projectCode"))
                        .filter(like(q.get("searchVal"), "name"))
                        .filter(same(q.get("processDefineCode"), "processDefinitionCode"))
                        .filter(same(q.get("stateType"), "state")).filter(between(q)).sorted(NEWEST_FIRST), q);
            case "GET task-instances":
                return page(taskInstances.values().stream().filter(same(project, "projectCode"))
                        .filter(same(q.get("processInstanceId"), "processInstanceId"))
                        .filter(like(q.get("processInstanceName"), "processInstanceName"))
                        .filter(like(q.get("searchVal"), "name"))
                        .filter(same(q.get("stateType"), "state")).filter(between(q)), q);
            case "POST schedules":
                return saveSchedule(p, null, q);
            case "GET schedules":
                return page(schedules.values().stream().filter(same(project, "projectCode"))
                        .filter(same(q.get("processDefinitionCode"), "processDefinitionCode")), q);
            default:
        }
        if ((m = match("(GET|PUT|DELETE) process-definition/(\\d+)", rest)) != null) {
            long code = Long.parseLong(m[1]);
            JSONObject detail = definition(p, code);
            if (m[0].equals("PUT"))
                return saveDefinition(p, code, q);
            if (m[0].equals("DELETE")) {
                if ("ONLINE".equals(detail.getJSONObject("processDefinition").getString("releaseState")))
                    throw new Refused(50021, "已上线的工作流不能删除: " + code);
                definitions.remove(code);
                return null;
            }
            return detail;
        }
        if ((m = match("POST process-definition/(\\d+)/release", rest)) != null) {
            definition(p, Long.parseLong(m[0])).getJSONObject("processDefinition").put("releaseState", q.get("releaseState"));
            return null;
        }
        if ((m = match("(PUT|DELETE) schedules/(\\d+)", rest)) != null) {
            JSONObject schedule = schedule(p, Long.parseLong(m[1]));
            if (m[0].equals("PUT"))
                return saveSchedule(p, schedule, q);
            if ("ONLINE".equals(schedule.getString("releaseState")))
                throw new Refused(10148, "已上线的定时任务不能删除");
            schedules.remove(schedule.getLong("id"));
            return null;
        }
        if ((m = match("POST schedules/(\\d+)/(online|offline)", rest)) != null) {
            JSONObject schedule = schedule(p, Long.parseLong(m[0]));
            if (m[1].equals("online") && !"ONLINE".equals(definition(p, schedule.getLong("processDefinitionCode"))
                    .getJSONObject("processDefinition").getString("releaseState")))
                throw new Refused(50004, "工作流未上线，定时任务不能上线");
            schedule.put("releaseState", m[1].toUpperCase());
            return null;
        }
        throw new Refused(10000, "未知接口: " + method + " " + path);
    }

    private static String[] match(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.matches())
            return null;
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = matcher.group(i + 1);
        return groups;
    }

    private static List<JSONObject> objects(JSONArray array) {
        return IntStream.range(0, array.size()).mapToObj(array::getJSONObject).toList();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** 条件为空时不过滤，否则字段值须相等 */
    private static Predicate<JSONObject> same(String filter, String key) {
        return row -> blank(filter) || filter.equals(row.getString(key));
    }

    /** 条件为空时不过滤，否则字段值须包含它（忽略大小写） */
    private static Predicate<JSONObject> like(String filter, String key) {
        return row -> blank(filter) || String.valueOf(row.getString(key)).toLowerCase().contains(filter.toLowerCase());
    }

    /** startDate <= startTime <= endDate，时间格式 yyyy-MM-dd HH:mm:ss */
    private static Predicate<JSONObject> between(Map<String, String> q) {
        String from = q.get("startDate"), to = q.get("endDate");
        // Dates are compared as text, not parsed, so a value in another format just filters
        // differently instead of being rejected as DolphinScheduler does.
        return row -> (blank(from) || row.getString("startTime").compareTo(from) >= 0)
                && (blank(to) || row.getString("startTime").compareTo(to) <= 0);
    }

    private static JSONObject page(Stream<JSONObject> rows, Map<String, String> q) {
        List<JSONObject> all = rows.collect(Collectors.toList());
        int pageNo = blank(q.get("pageNo")) ? 1 : Integer.parseInt(q.get("pageNo"));
        int pageSize = blank(q.get("pageSize")) ? 10 : Integer.parseInt(q.get("pageSize"));
        return new JSONObject().fluentPut("totalList", all.stream().skip((long) (pageNo - 1) * pageSize).limit(pageSize).toList())
                .fluentPut("total", all.size()).fluentPut("pageNo", pageNo).fluentPut("pageSize", pageSize);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private JSONObject definition(long p, Long code) {
        JSONObject detail = code == null ? null : definitions.get(code);
        if (detail == null || detail.getJSONObject("processDefinition").getLongValue("projectCode") != p)
            throw new Refused(50003, "工作流定义不存在: " + code);
        return detail;
    }

    /** 表单 processDefinitionCode 所指的流定义 */
    private JSONObject definition(long p, Map<String, String> f) {
        return definition(p, blank(f.get("processDefinitionCode")) ? null : Long.valueOf(f.get("processDefinitionCode")));
    }

    private JSONObject saveDefinition(long p, Long code, Map<String, String> f) {
        String name = f.get("name");
        if (blank(name))
            throw new Refused(10001, "工作流名称不能为空");
        for (JSONObject detail : definitions.values()) {
            JSONObject other = detail.getJSONObject("processDefinition");
            if (other.getLongValue("projectCode") == p && other.getString("name").equals(name)
                    && !other.getLong("code").equals(code))
                throw new Refused(10168, "工作流名称已存在: " + name);
        }
        JSONArray tasks = JSON.parseArray(f.getOrDefault("taskDefinitionJson", "[]"));
        JSONArray relations = JSON.parseArray(f.getOrDefault("taskRelationJson", "[]"));
        List<Long> taskCodes = objects(tasks).stream().map(t -> t.getLong("code")).toList();
        for (JSONObject relation : objects(relations)) {
            long pre = relation.getLongValue("preTaskCode");
            if ((pre != 0 && !taskCodes.contains(pre)) || !taskCodes.contains(relation.getLong("postTaskCode")))
                throw new Refused(50036, "任务关系指向未知任务: " + relation);
            relation.fluentPut("projectCode", p);
        }
        int version = code == null ? 1 : definitions.get(code).getJSONObject("processDefinition").getIntValue("version") + 1;
        long saved = code == null ? sequence.incrementAndGet() : code;
        objects(tasks).forEach(t -> t.fluentPut("projectCode", p).putIfAbsent("version", 1));
        JSONObject definition = new JSONObject().fluentPut("code", saved).fluentPut("name", name)
                .fluentPut("projectCode", p).fluentPut("version", version)
                .fluentPut("releaseState", f.getOrDefault("releaseState", "OFFLINE"))
                .fluentPut("description", f.get("description")).fluentPut("globalParams", f.get("globalParams"))
                .fluentPut("timeout", blank(f.get("timeout")) ? 0 : Integer.parseInt(f.get("timeout")))
                .fluentPut("tenantCode", f.get("tenantCode")).fluentPut("executionType", f.get("executionType"))
                .fluentPut("locations", f.get("locations"));
        definitions.put(saved, new JSONObject().fluentPut("processDefinition", definition)
                .fluentPut("processTaskRelationList", relations).fluentPut("taskDefinitionList", tasks));
        return definition;
    }

    private JSONObject saveTask(long p, Map<String, String> f) {
        JSONObject detail = definition(p, f);
        if (blank(f.get("code")))
            throw new Refused(10001, "任务编码不能为空");
        JSONObject task = new JSONObject();
        f.forEach((k, v) -> task.put(k, v.startsWith("{") || v.startsWith("[") ? JSON.parse(v) : v));
        task.remove("processDefinitionCode");
        task.remove("upstreamCodes");
        long code = Long.parseLong(f.get("code"));
        task.fluentPut("code", code).fluentPut("projectCode", p).fluentPut("version", 1);
        JSONArray tasks = detail.getJSONArray("taskDefinitionList");
        List<Long> upstream = Stream.of(f.getOrDefault("upstreamCodes", "").split(",")).filter(s -> !s.isBlank())
                .map(Long::valueOf).toList();
        // 没有上游任务时，关系的前置任务为 0
        if (upstream.isEmpty())
            upstream = List.of(0L);
        for (Long up : upstream) {
            if (up != 0 && objects(tasks).stream().noneMatch(t -> up.equals(t.getLong("code"))))
                throw new Refused(50036, "上游任务不存在: " + up);
        }
        for (Long up : upstream) {
            detail.getJSONArray("processTaskRelationList").add(new JSONObject().fluentPut("preTaskCode", up)
                    .fluentPut("postTaskCode", code).fluentPut("projectCode", p));
        }
        tasks.add(task);
        return task;
    }

    private JSONObject start(long p, Map<String, String> f) {
        JSONObject detail = definition(p, f);
        JSONObject definition = detail.getJSONObject("processDefinition");
        if (!"ONLINE".equals(definition.getString("releaseState")))
            throw new Refused(50004, "工作流未上线: " + definition.getString("name"));
        // A dry run is marked SUCCESS at once, and any other start stays RUNNING_EXECUTION until
        // execute changes it. In DolphinScheduler the state instead follows the tasks as they run.
        String state = "1".equals(f.get("dryRun")) ? "SUCCESS" : "RUNNING_EXECUTION";
        long id = sequence.incrementAndGet();
        String name = definition.getString("name") + "-" + id;
        JSONObject instance = new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("state", state)
                .fluentPut("processDefinitionCode", definition.getLong("code")).fluentPut("projectCode", p)
                .fluentPut("startTime", now()).fluentPut("dryRun", f.get("dryRun"))
                .fluentPut("startParams", JSON.parseObject(f.getOrDefault("startParams", "{}")));
        instances.put(id, instance);
        for (JSONObject task : objects(detail.getJSONArray("taskDefinitionList"))) {
            long taskId = sequence.incrementAndGet();
            taskInstances.put(taskId, new JSONObject().fluentPut("id", taskId).fluentPut("name", task.getString("name"))
                    .fluentPut("taskCode", task.getLong("code")).fluentPut("taskType", task.getString("taskType"))
                    .fluentPut("processInstanceId", id).fluentPut("processInstanceName", name)
                    .fluentPut("projectCode", p).fluentPut("state", state).fluentPut("startTime", instance.getString("startTime")));
            String prefix = "[INFO] " + instance.getString("startTime") + " - ";
            // Each task instance gets these three generated lines as its log, not output from
            // running the task as in DolphinScheduler.
            logs.put(taskId, new ArrayList<>(List.of(
                    prefix + "任务 " + task.getString("name") + "(" + task.getLong("code") + ") 开始执行",
                    prefix + task.getString("taskType").toLowerCase() + " task params " + JSON.toJSONString(task.get("taskParams")),
                    prefix + "任务 " + task.getString("name") + " 状态: " + state)));
        }
        return instance;
    }

    private JSONObject instance(long p, long id) {
        JSONObject instance = instances.get(id);
        if (instance == null || instance.getLongValue("projectCode") != p)
            throw new Refused(10011, "工作流实例不存在: " + id);
        return instance;
    }

    private void execute(long p, long id, String executeType) {
        JSONObject instance = instance(p, id);
        String state = instance.getString("state");
        boolean finished = FINISHED.contains(state);
        String next = switch (String.valueOf(executeType)) {
            case "STOP" -> finished ? null : "STOP";
            case "PAUSE" -> finished ? null : "PAUSE";
            case "RECOVER_SUSPENDED_PROCESS" -> "PAUSE".equals(state) ? "RUNNING_EXECUTION" : null;
            case "REPEAT_RUNNING" -> finished ? "RUNNING_EXECUTION" : null;
            case "START_FAILURE_TASK_PROCESS" -> "FAILURE".equals(state) ? "RUNNING_EXECUTION" : null;
            default -> null;
        };
        if (next == null)
            throw new Refused(10015, "实例 " + id + " 状态为 " + state + "，不能执行 " + executeType);
        // The new state applies at once to the instance and all its task instances, without the
        // READY_STOP or READY_PAUSE step DolphinScheduler passes through while tasks wind down.
        instance.put("state", next);
        taskInstances.values().stream().filter(t -> t.getLongValue("processInstanceId") == id)
                .forEach(t -> t.put("state", next));
    }

    private void deleteInstance(long p, long id) {
        JSONObject instance = instance(p, id);
        if (!FINISHED.contains(instance.getString("state")))
            throw new Refused(10117, "实例 " + id + " 未结束，不能删除");
        instances.remove(id);
        taskInstances.values().removeIf(t -> t.getLongValue("processInstanceId") == id);
    }

    /** 对 processInstanceIds 中的每个实例执行操作；有失败的则拒绝，并列出原因 */
    private Object batch(Map<String, String> q, LongConsumer action) {
        List<String> errors = new ArrayList<>();
        for (String id : q.getOrDefault("processInstanceIds", "").split(",")) {
            try {
                if (!id.isBlank())
                    action.accept(Long.parseLong(id.trim()));
            } catch (Refused e) {
                errors.add(e.getMessage());
            }
        }
        if (!errors.isEmpty())
            throw new Refused(10117, String.join("; ", errors));
        return null;
    }

    private JSONObject log(Map<String, String> q) {
        List<String> lines = logs.get(Long.valueOf(q.get("taskInstanceId")));
        if (lines == null)
            throw new Refused(10103, "任务实例不存在: " + q.get("taskInstanceId"));
        List<String> part = lines.stream().skip(Long.parseLong(q.getOrDefault("skipLineNum", "0")))
                .limit(Long.parseLong(q.getOrDefault("limit", "1000"))).toList();
        return new JSONObject().fluentPut("lineNum", part.size()).fluentPut("message", String.join("\n", part));
    }

    private JSONObject schedule(long p, long id) {
        JSONObject schedule = schedules.get(id);
        if (schedule == null || schedule.getLongValue("projectCode") != p)
            throw new Refused(10049, "定时任务不存在: " + id);
        return schedule;
    }

    /** 新建（schedule 为 null）或修改定时任务 */
    private JSONObject saveSchedule(long p, JSONObject schedule, Map<String, String> f) {
        if (schedule == null) {
            long code = definition(p, f)
                    .getJSONObject("processDefinition").getLongValue("code");
            if (schedules.values().stream().anyMatch(s -> s.getLongValue("processDefinitionCode") == code))
                throw new Refused(10204, "该工作流已有定时任务: " + code);
            long id = sequence.incrementAndGet();
            schedule = new JSONObject().fluentPut("id", id).fluentPut("processDefinitionCode", code)
                    .fluentPut("projectCode", p).fluentPut("releaseState", "OFFLINE");
            schedules.put(id, schedule);
        }
        JSONObject times = JSON.parseObject(f.getOrDefault("schedule", "{}"));
        for (String key : List.of("startTime", "endTime", "crontab", "timezoneId"))
            schedule.put(key, times.getString(key));
        for (String key : List.of("warningType", "failureStrategy", "workerGroup", "processInstancePriority"))
            schedule.put(key, f.get(key));
        schedule.put("warningGroupId", blank(f.get("warningGroupId")) ? null : Integer.valueOf(f.get("warningGroupId")));
        return schedule;
    }
}
