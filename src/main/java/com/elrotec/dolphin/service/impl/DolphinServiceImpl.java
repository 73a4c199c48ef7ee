/*
 * Wraps the scheduling platform's HTTP API as a Spring service. Each method joins the configured
 * platform address with a path helper from DolphinConstants, sends the request through the
 * qualified RestTemplate, and unwraps the JSON reply, mostly from its "data" member. Writes go as
 * form bodies built by getEntity with the shared formHeaders, whose content type init sets. Before
 * process definitions, schedules and executions are sent, the withDefaults overloads fill warning
 * and task group settings from config, and process writes also get generated task codes and a
 * linear chain of task relations. Startup caches the data source registry and the system project's
 * process name-to-code map in static state.
 */
package com.elrotec.dolphin.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.elrotec.dolphin.config.OdinDolphinConfig;
import com.elrotec.dolphin.domain.InternalDataSource;
import com.elrotec.dolphin.domain.model.ExecTemplate;
import com.elrotec.dolphin.domain.model.GeneralMsg;
import com.elrotec.dolphin.domain.model.ProcessTemplate;
import com.elrotec.dolphin.domain.model.ScheduleTemplate;
import com.elrotec.dolphin.domain.model.TaskRelationTemplate;
import com.elrotec.dolphin.domain.model.TaskTemplate;
import com.elrotec.dolphin.domain.process.ProcessDetail;
import com.elrotec.dolphin.domain.process.ProcessInstanceInfo;
import com.elrotec.dolphin.domain.process.Schedule;
import com.elrotec.dolphin.domain.task.DolphinParam;
import com.elrotec.dolphin.domain.task.TaskDefinition;
import com.elrotec.dolphin.service.DolphinService;
import com.elrotec.dolphin.utils.constant.ProcessInstanceOP;
import com.elrotec.dolphin.utils.constant.StateTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import static com.elrotec.dolphin.utils.StringUtils.isNotBlank;
import static com.elrotec.dolphin.utils.StringUtils.join;
import static com.elrotec.dolphin.utils.constant.DolphinConstants.*;
import static com.elrotec.dolphin.utils.constant.RunMode.RUN_MODE_PARALLEL;
import static com.elrotec.dolphin.utils.constant.WarningTypes.ALL;
import static com.elrotec.dolphin.utils.constant.WarningTypes.NONE;

/**
 * Several methods call through self, the lazily injected DolphinService bean, instead of this, so
 * those calls pass through whatever proxy Spring wraps around the bean.
 */
@Service
public class DolphinServiceImpl implements DolphinService {

    /**
     * Key under which the platform's replies carry their payload; used where a raw JSONObject
     * reply is parsed.
     */
    private static final String dataPath = "data";

    /**
     * Every platform call in this class goes through this RestTemplate, which
     * getDolphinRestTemplate also hands out.
     */
    @Autowired
    @Qualifier("dolphinRestTemplate")
    private RestTemplate dolphinRestTemplate;

    /**
     * Supplies the platform address, the working and system project codes and the default group
     * settings; init writes resolved group ids back into it.
     */
    @Autowired
    private OdinDolphinConfig config;

    /**
     * Copies a flat map into a LinkedMultiValueMap, one value per key, so it is sent as form
     * fields in the source map's iteration order. An empty map gives an empty form, as genTaskIds
     * sends.
     */
    static HttpEntity getEntity(Map<String, ?> body, HttpHeaders headers) {
        MultiValueMap<String, Object> multiValue = new LinkedMultiValueMap<>(body.size());
        body.entrySet().forEach(e -> multiValue.add(e.getKey(), e.getValue()));
        return new HttpEntity(multiValue, headers);
    }

    /**
     * 获取任务编码
     *
     * @param number
     * @return
     */
    @Override
    public List<Long> genTaskIds(int number) {
        // Zero or negative counts fail before any request; a count of 3 fetches three new codes in
        // a single GET.
        if (number <= 0)
            throw new IllegalArgumentException("不能生成少于1个任务编码");
        // Codes are generated under the working project from config, not the system project.
        String addr = config.getDolphinAddr() + API_GEN_TASK_CODES(config.getProjectCode(), number);
        JSONObject response = dolphinRestTemplate.exchange(addr, HttpMethod.GET,
                getEntity(new HashMap<>(), formHeaders), JSONObject.class).getBody();
        // Spring's Assert throws IllegalArgumentException with this message when the reply has no
        // body.
        Assert.notNull(response, "调度平台通信异常");
        // The codes arrive as a JSON array under data and are converted element by element to
        // Long.
        return response.getJSONArray(dataPath).toList(Long.class);
    }

    /**
     * 加载内部数据源API
     */
    @Override
    public void loadInternalDataSources() {
        // Reads page 1 of the data source list; the two null arguments leave the helper's other
        // parameters unset.
        String addr = config.getDolphinAddr() + API_LIST_DATASOURCES(1, null, null);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        // Keyed by name, so if two data sources share a name the one later in the list wins.
        Map<String, InternalDataSource> map = new HashMap<>();
        Assert.notNull(msg, "调度平台通信异常");
        msg.getData().getJSONArray("totalList").toList(InternalDataSource.class)
                .forEach(ds -> map.put(ds.getName(), ds));
        // The whole static registry in OdinDolphinConfig is replaced on each call, not merged.
        OdinDolphinConfig.setInternalDataSources(map);
    }

    /**
     * Shared by every form request. Its form content type is set at the start of init, whatever
     * initAndCheck says.
     */
    private static final HttpHeaders formHeaders = new HttpHeaders();

    /**
     * Runs once after injection. Data sources load even when initAndCheck is off; only group id
     * resolution and the system process map depend on it. An id already set in config is kept; a
     * name is looked up only when the id is null and the name is not blank, and a failed lookup
     * ends startup with the RuntimeException from the lookup method.
     */
    @PostConstruct
    public void init() {
        formHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        loadInternalDataSources();
        if (!config.getInitAndCheck())
            return;
        if (config.getWarningGroupId() == null && isNotBlank(config.getWarningGroupName())) {
            config.setWarningGroupId(getWarningGroupIdByName(config.getWarningGroupName()));
        }
        if (config.getTaskGroupId() == null && isNotBlank(config.getTaskGroupName())) {
            config.setTaskGroupId(getTaskGroupIdByName(config.getTaskGroupName()));
        }
        // When initAndCheck is off this never runs, the map stays empty and loadSysProcByName
        // returns null for every name.
        reloadSysMap();
    }

    /**
     * Process name to process code for the system project, the reverse of the map from
     * queryProcessList; static, so it is shared by every instance of the class.
     */
    private static final HashMap<String, Long> sysProcMap = new HashMap<>();

    /**
     * Clears and refills the map. If two system processes share a name, the one the HashMap
     * iterates last keeps that name.
     */
    private void reloadSysMap() {
        sysProcMap.clear();
        for (Map.Entry<Long, String> entry : queryProcessList(config.getSysProjectCode()).entrySet()) {
            sysProcMap.put(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public Long loadSysProcByName(String name) {
        // Null for any name not found by the last reloadSysMap.
        return sysProcMap.get(name);
    }

    /**
     * 添加单个任务定义
     *
     * @param processCode
     * @param task
     * @param upstreamCodes
     * @return 任务
     */
    @Override
    public TaskDefinition appendSingleTask(Long processCode, TaskDefinition task, Long... upstreamCodes) {
        // The check comes before genTaskIds, so no code is fetched for a task without a process.
        if (processCode == null)
            throw new IllegalArgumentException("任务必须有所属流");
        // The fetched code is written into the caller's task object, so the argument is changed
        // even if the add request then fails.
        Long code = genTaskIds(1).get(0);
        task.setCode(code);
        String addr = config.getDolphinAddr() + API_ADD_SINGLE_TASK(config.getProjectCode());
        // The task is flattened into form fields through its JSON form, beside its process and
        // its upstream task codes ("1,2").
        JSONObject form = JSONObject.from(task);
        form.put("processDefinitionCode", processCode);
        form.put("upstreamCodes", join(upstreamCodes, ','));
        JSONObject response = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                getEntity(form, formHeaders), JSONObject.class).getBody();
        Assert.notNull(response, "调度平台通信异常");
        // The task is rebuilt from the reply's data object rather than returned as sent.
        return response.getJSONObject(dataPath).to(TaskDefinition.class);
    }

    /**
     * Delegates through self, passing null global params and timeout, so the template keeps its
     * own values for both.
     */
    @Override
    public Long addProcess(String name, List<TaskTemplate> taskDefinitions) {
        return self.addProcess(name, taskDefinitions, null, null);
    }

    /**
     * Tasks are appended in list order, which fillRelations later turns into the chain order;
     * global params and timeout are copied only when given.
     */
    @Override
    public Long addProcess(String name, List<TaskTemplate> taskDefinitions, List<DolphinParam> globalParams,
            Integer timeout) {
        ProcessTemplate processTemplate = new ProcessTemplate();
        processTemplate.setName(name);
        processTemplate.getTaskDefinitionJson().addAll(taskDefinitions);
        if (globalParams != null)
            processTemplate.getGlobalParams().addAll(globalParams);
        if (timeout != null)
            processTemplate.setTimeout(timeout);
        return self.addProcess(processTemplate);
    }

    /**
     * Order matters: defaults first, then codes and relations, and the form is read from getMap
     * only after both steps. A null reply or a false success flag throws IllegalArgumentException;
     * otherwise the new process's code is read from data.
     */
    @Override
    public Long addProcess(ProcessTemplate processTemplate) {
        withDefaults(processTemplate);
        String addr = config.getDolphinAddr() + API_ADD_PROCESS(config.getProjectCode());
        fillRelations(processTemplate);
        HttpEntity entity = getEntity(processTemplate.getMap(), formHeaders);
        GeneralMsg response = dolphinRestTemplate
                .exchange(addr, HttpMethod.POST, entity, GeneralMsg.class).getBody();
        Assert.notNull(response, "调度平台通信异常");
        Assert.isTrue(response.getSuccess(), "添加失败: " + response.toString());
        return response.getData().getLong("code");
    }

    /**
     * 写接口时自动填充relations
     *
     * @param processTemplate
     */
    private void fillRelations(ProcessTemplate processTemplate) {
        // Builds one straight chain in list order: a head relation carrying only a post code, then
        // one relation per neighbouring pair. For tasks A, B, C this gives (-, A), (A, B), (B, C):
        // three relations for three tasks. Any relation list already on the template is replaced,
        // and an empty task list makes get(0) throw IndexOutOfBoundsException.
        List<TaskTemplate> taskDefinitionJson = processTemplate.getTaskDefinitionJson();
        // Codes are filled first because the relations copy them from the tasks.
        fillCodes(taskDefinitionJson);
        processTemplate.setTaskRelationJson(new ArrayList<>(taskDefinitionJson.size()));
        List<TaskRelationTemplate> taskRelationJson = processTemplate.getTaskRelationJson();
        TaskRelationTemplate relationTemplate = new TaskRelationTemplate().setPostTaskCode(taskDefinitionJson.get(0).getCode());
        taskRelationJson.add(relationTemplate);
        for (int i = 1; i < taskDefinitionJson.size(); i++) {
            relationTemplate = new TaskRelationTemplate()
                    .setPreTaskCode(taskDefinitionJson.get(i - 1).getCode())
                    .setPostTaskCode(taskDefinitionJson.get(i).getCode());
            taskRelationJson.add(relationTemplate);
        }
    }

    /**
     * Counts the tasks without a code, fetches exactly that many in one request and hands them out
     * in list order; tasks that already have a code keep it. For codes [null, 7, null] two codes
     * are fetched, the first going to index 0 and the second to index 2. No request is made when
     * no code is missing.
     */
    private void fillCodes(List<TaskTemplate> taskDefinitionJson) {
        int missing = 0;
        for (TaskTemplate taskTemplate : taskDefinitionJson) {
            if (taskTemplate.getCode() == null)
                ++missing;
        }
        if (missing == 0)
            return;
        List<Long> codes = genTaskIds(missing);
        int i = 0;
        for (TaskTemplate taskTemplate : taskDefinitionJson) {
            if (taskTemplate.getCode() == null) {
                taskTemplate.setCode(codes.get(i++));
            }
        }
    }

    /**
     * Reads the definition at the same path that deleteProcess and editProcess use with DELETE and
     * PUT; the data object is mapped to ProcessDetail.
     */
    @Override
    public ProcessDetail queryProcess(long processCode) {
        String addr = config.getDolphinAddr() +
                API_MOD_PROCESS(config.getProjectCode(), processCode);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getData().to(ProcessDetail.class);
    }

    /**
     * 获取该项目下流列表
     *
     * @param projectCode
     * @return 结果为流ID到流名称的映射
     */
    @Override
    public Map<Long, String> queryProcessList(long projectCode) {
        // Only one page of up to 1000 processes is read, so any process beyond it is missing from
        // the map. Keys are codes, so processes with the same name each keep an entry.
        String addr = config.getDolphinAddr() +
                API_QUERY_PROCESS(projectCode, 1, 1000);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        Map<Long, String> ret = new HashMap<>();
        msg.getData().getJSONArray("totalList").toList(JSONObject.class)
                .forEach(j -> ret.put(j.getLong("code"), j.getString("name")));
        return ret;
    }

    /**
     * Returns the platform's success flag instead of throwing as addProcess does; a reply without
     * a body still throws.
     */
    @Override
    public boolean deleteProcess(long processCode) {
        String addr = config.getDolphinAddr() +
                API_MOD_PROCESS(config.getProjectCode(), processCode);
        GeneralMsg msg = dolphinRestTemplate.exchange(addr, HttpMethod.DELETE, null, GeneralMsg.class).getBody();
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getSuccess();
    }

    /**
     * Same shape as deleteProcess, for the schedule path keyed by schedule id.
     */
    @Override
    public boolean deleteSchedule(long scheduleId) {
        String addr = config.getDolphinAddr() +
                API_MOD_SCHEDULE(config.getProjectCode(), scheduleId);
        GeneralMsg msg = dolphinRestTemplate.exchange(addr, HttpMethod.DELETE, null, GeneralMsg.class).getBody();
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getSuccess();
    }

    /**
     * Prepared like addProcess: tasks without codes get new ones, and the relations sent are
     * rebuilt as a chain from the template's task order.
     */
    @Override
    public boolean editProcess(long processCode, ProcessTemplate template) {
        String addr = config.getDolphinAddr() +
                API_MOD_PROCESS(config.getProjectCode(), processCode);
        withDefaults(template);
        fillRelations(template);
        GeneralMsg msg = dolphinRestTemplate.exchange(addr, HttpMethod.PUT,
                getEntity(template.getMap(), formHeaders), GeneralMsg.class).getBody();
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getSuccess();
    }

    /**
     * Asks for page 1 with Integer.MAX_VALUE as the page size to get every instance in one
     * request, then maps each totalList entry to ProcessInstanceInfo.
     */
    @Override
    public List<ProcessInstanceInfo> getAllInstanceByProcess(long processCode, StateTypeEnum state) {
        return getInstanceByProcessPaging(processCode, state, 1, Integer.MAX_VALUE)
                .getData().getJSONArray("totalList").toList(ProcessInstanceInfo.class,
                        JSONReader.Feature.IgnoreNoneSerializable);
    }

    /**
     * Filters only by process code and, when not null, by the state's value; the search value and
     * the other filters go to the path helper as null.
     */
    @Override
    public GeneralMsg getInstanceByProcessPaging(long processCode, StateTypeEnum state, int pageNo, int pageSize) {
        String addr = config.getDolphinAddr() +
                API_PROC_LOG(config.getProjectCode(), pageNo, pageSize,
                        null, processCode, null, state != null ? state.getValue() : null, null, null);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        return msg;
    }

    /**
     * Same query as getInstanceByProcessPaging but filtered by the search value instead of the
     * process code.
     */
    @Override
    public GeneralMsg getInstanceByNamePaging(String searchVal, StateTypeEnum state, int pageNo, int pageSize) {
        String addr = config.getDolphinAddr() +
                API_PROC_LOG(config.getProjectCode(), pageNo, pageSize,
                        searchVal, null, null, state != null ? state.getValue() : null, null, null);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        return msg;
    }

    /**
     * Passes a null state, so instances in every state are returned.
     */
    @Override
    public List<ProcessInstanceInfo> getAllInstanceByProcess(long processCode) {
        return self.getAllInstanceByProcess(processCode, null);
    }

    /**
     * The operation's value goes into the URL; a failed operation throws with the platform's
     * message instead of returning false.
     */
    @Override
    public void modProcessInstance(long processInstanceId, ProcessInstanceOP executeType) {
        String addr = config.getDolphinAddr() +
                API_MOD_PROCESS_INSTANCE(config.getProjectCode(), processInstanceId, executeType.getValue());
        GeneralMsg msg = dolphinRestTemplate.postForObject(addr, null, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        Assert.isTrue(msg.getSuccess(), "任务流实例操作失败: " + msg.getMsg());
    }

    /**
     * All ids go in one form field, joined with commas, and a single POST applies the operation to
     * the whole batch.
     */
    @Override
    public boolean modProcessInstanceBatch(long[] processInstanceIds, ProcessInstanceOP executeType) {
        String addr = config.getDolphinAddr() +
                API_MOD_PROCESS_INSTANCE_BATCH(config.getProjectCode(), executeType.getValue());
        Map<String, String> data = new HashMap<>();
        data.put("processInstanceIds", join(processInstanceIds, ','));
        GeneralMsg msg = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                getEntity(data, formHeaders), GeneralMsg.class).getBody();
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getSuccess();
    }

    /**
     * Same batching as modProcessInstanceBatch, on the batch delete path, which takes no operation
     * type.
     */
    @Override
    public boolean delProcessInstanceBatch(long[] processInstanceIds) {
        String addr = config.getDolphinAddr() +
                API_DEL_PROCESS_INSTANCE_BATCH(config.getProjectCode());
        Map<String, String> data = new HashMap<>();
        data.put("processInstanceIds", join(processInstanceIds, ','));
        GeneralMsg msg = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                getEntity(data, formHeaders), GeneralMsg.class).getBody();
        Assert.notNull(msg, "调度平台通信异常");
        return msg.getSuccess();
    }

    /**
     * 修改流的全部未完成实例状态
     *
     * @param processCode
     * @param executeType 执行步骤
     * @return 操作是否成功
     */
    @Override
    public boolean modAllProcessInstanceByCode(long processCode, ProcessInstanceOP executeType) {
        // Only instances for which notFinished is true are sent; if there are none, an empty id
        // list is still posted.
        List<ProcessInstanceInfo> instances = self.getAllInstanceByProcess(processCode);
        long[] processInstanceIds = instances.stream()
                .filter(ProcessInstanceInfo::notFinished)
                .mapToLong(ProcessInstanceInfo::getId).toArray();
        return self.modProcessInstanceBatch(processInstanceIds, executeType);
    }

    /**
     * 删除指定工作流ID下所有已完成流实例
     * 注意：此方法会开启新线程执行删除
     * 最多等待5秒，超时会抛出异常
     *
     * @param processCode
     * @return 是否删除了全部实例
     */
    @Override
    @SneakyThrows
    public boolean delAllProcessInstanceByCode(long processCode) {
        // Picks the instances for which isFinished is true and deletes them on a separate daemon
        // thread, so a stuck request cannot keep the JVM alive. get waits at most 5 seconds and
        // otherwise throws TimeoutException, which SneakyThrows lets through without a throws
        // clause. The finally interrupts the worker whether the call returned, failed or timed
        // out.
        List<ProcessInstanceInfo> instances = self.getAllInstanceByProcess(processCode);
        long[] processInstanceIds = instances.stream()
                .filter(ProcessInstanceInfo::isFinished)
                .mapToLong(ProcessInstanceInfo::getId).toArray();
        // Calls delProcessInstanceBatch on this rather than self, from inside the worker thread.
        RunnableFuture<Boolean> future = new FutureTask<>(() -> delProcessInstanceBatch(processInstanceIds));
        Thread futureThread = new Thread(future);
        futureThread.setDaemon(true);
        try {
            futureThread.start();
            return future.get(5, TimeUnit.SECONDS);
        } finally {
            try {
                futureThread.interrupt();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 强制删除未完成的任务流
     *
     * @param processCode: 要删除的任务流
     */
    @Override
    public void forceDeleteProcess(long processCode) {
        // Starts the system project's process registered under CONST_PROC_DEL_NAME in parallel run
        // mode, passing the working project code and the target process code with chunkSize 100
        // and delayPerOp 0.5 as start params. The code comes from the cached map, so it is null
        // unless reloadSysMap has run.
        ExecTemplate template = ExecTemplate.builder()
                .processDefinitionCode(self.loadSysProcByName(CONST_PROC_DEL_NAME))
                .runMode(RUN_MODE_PARALLEL.getValue())
                .build();
        template.getStartParams().put("projCode", config.getProjectCode());
        template.getStartParams().put("procCode", processCode);
        template.getStartParams().put("chunkSize", 100);
        template.getStartParams().put("delayPerOp", 0.5);
        withDefaults(template);
        // Posted to the system project's exec path, not the working project's.
        String addr = config.getDolphinAddr() + API_EXEC_PROCESS(config.getSysProjectCode());
        HttpStatus response = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                getEntity(template.getMap(), formHeaders), GeneralMsg.class).getStatusCode();
        // Only the HTTP status is checked; the started run's outcome is not awaited or read.
        Assert.isTrue(response.is2xxSuccessful(), "调用删除任务失败");
    }

    /**
     * Fetches the process first because the release request carries its current name along with
     * the release state.
     */
    @Override
    public void alterProcess(long processCode, boolean online) {
        ProcessDetail processDetail = queryProcess(processCode);
        String addr = config.getDolphinAddr() +
                API_ONLINE_PROCESS(config.getProjectCode(), processCode);
        Map<String, String> data = new HashMap<>();
        data.put("name", processDetail.getProcessDefinition().getName());
        data.put("releaseState", online ? "ONLINE" : "OFFLINE");
        HttpEntity entity = getEntity(data, formHeaders);
        HttpStatus response = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                entity, GeneralMsg.class).getStatusCode();
        Assert.isTrue(response.is2xxSuccessful(), "任务流下线失败");
    }

    /**
     * Reports only whether the HTTP status is 2xx; the body's success flag is not read.
     */
    @Override
    public boolean execProcess(ExecTemplate template) {
        withDefaults(template);
        String addr = config.getDolphinAddr() + API_EXEC_PROCESS(config.getProjectCode());
        HttpEntity entity = getEntity(template.getMap(), formHeaders);
        HttpStatus response = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                entity, GeneralMsg.class).getStatusCode();
        return response.is2xxSuccessful();
    }

    /**
     * A null reply or a false success flag throws; otherwise the created schedule is mapped from
     * data.
     */
    @Override
    public Schedule makeSchedule(ScheduleTemplate template) {
        withDefaults(template);
        String addr = config.getDolphinAddr() + API_MAKE_SCHEDULE(config.getProjectCode());
        HttpEntity entity = getEntity(template.getMap(), formHeaders);
        GeneralMsg response = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                entity, GeneralMsg.class).getBody();
        Assert.notNull(response, "调度平台通信异常");
        Assert.isTrue(response.getSuccess(), "定时任务创建失败：" + response);
        return response.getData().to(Schedule.class);
    }

    /**
     * Defaults are applied before the id check; the id goes into the URL and the rest of the
     * template into the form.
     */
    @Override
    public void alterSchedule(ScheduleTemplate template) {
        withDefaults(template);
        Assert.notNull(template.getId(), "尝试无ID修改定时任务");
        String addr = config.getDolphinAddr() +
                API_ALTER_SCHEDULE(config.getProjectCode(), template.getId());
        HttpEntity entity = getEntity(template.getMap(), formHeaders);
        GeneralMsg response = dolphinRestTemplate.exchange(addr, HttpMethod.PUT,
                entity, GeneralMsg.class).getBody();
        Assert.notNull(response, "调度平台通信异常");
        Assert.isTrue(response.getSuccess(), "定时任务修改失败：" + response);
    }

    @Autowired
    @Lazy
    private DolphinService self;

    /**
     * 使用默认警告组填充模板对象configId
     * 目前包含定时任务schedule和执行模板与任务模板
     *
     * @param template 待填充定时任务模板
     */
    void withDefaults(ScheduleTemplate template) {
        // Only when the default warning group flag is on: a null group id takes the configured
        // one, and a null or NONE warning type becomes ALL, so a template asking for no warnings
        // is switched to all warnings.
        if (!config.getUseDefaultWarningGroup())
            return;
        if (template.getWarningGroupId() == null)
            template.setWarningGroupId(config.getWarningGroupId());
        if (template.getWarningType() == null || template.getWarningType().equals(NONE.getValue()))
            template.setWarningType(ALL.getValue());
    }

    /**
     * 使用默认的任务组填充任务模板
     *
     * @param template 待填充的模板
     */
    void withDefaults(TaskTemplate template) {
        // A task group id already set is kept; only null ids take the configured one.
        if (!config.getUseDefaultTaskGroup())
            return;
        if (template.getTaskGroupId() == null)
            template.setTaskGroupId(config.getTaskGroupId());
    }

    /**
     * 使用默认动态参数填充流定义模板
     *
     * @param template 待填充流定义模板
     */
    void withDefaults(ProcessTemplate template) {
        // Empty or null global params are replaced by the built-in defaults regardless of the
        // task group flag.
        if (template.getGlobalParams() == null || template.getGlobalParams().isEmpty())
            template.setGlobalParams(ProcessTemplate.DEFAULT_BUILTIN);
        // Task group defaults reach the tasks only through this loop, and
        // withDefaults(TaskTemplate) checks the same flag again.
        if (!config.getUseDefaultTaskGroup())
            return;
        for (TaskTemplate taskTemplate : template.getTaskDefinitionJson()) {
            withDefaults(taskTemplate);
        }
    }

    /**
     * 使用默认的警告组对象填充执行模板
     *
     * @param template 待填充执行模板
     */
    void withDefaults(ExecTemplate template) {
        // Same rules as the schedule overload: with the flag on, a null group id takes the
        // config's and a null or NONE warning type becomes ALL.
        if (!config.getUseDefaultWarningGroup())
            return;
        if (template.getWarningGroupId() == null)
            template.setWarningGroupId(config.getWarningGroupId());
        if (template.getWarningType() == null || template.getWarningType().equals(NONE.getValue()))
            template.setWarningType(ALL.getValue());
    }

    /**
     * 指定流是否存在定时任务，存在则返回定时任务
     * 当存在多个直接返回第一个
     *
     * @param processCode 待查询处理ID
     * @return 定时任务
     */
    @Override
    public Schedule queryScheduleByProc(long processCode) {
        String addr = config.getDolphinAddr() +
                API_LIST_SCHEDULES(config.getProjectCode(), 1, 1, processCode);
        // A page size of 1 returns at most the first schedule, read from totalList under data;
        // null when the process has none.
        return dolphinRestTemplate.getForObject(addr, JSONObject.class)
                .getJSONObject(dataPath).getJSONArray("totalList").toList(Schedule.class).stream()
                .findFirst().orElse(null);
    }

    /**
     * 上下线指定定时任务
     *
     * @param scheduleId 待修改的定时任务ID
     * @param online     是否上线
     * @return 是否成功
     */
    @Override
    public boolean alterSchedule(long scheduleId, boolean online) {
        // The online flag goes in the URL and no body is sent; only a 2xx status counts as
        // success.
        String addr = config.getDolphinAddr() +
                API_SCHEDULE_ONLINE(config.getProjectCode(), scheduleId, online);
        HttpStatus statusCode = dolphinRestTemplate.exchange(addr, HttpMethod.POST,
                null, JSONObject.class).getStatusCode();
        return statusCode.is2xxSuccessful();
    }

    /**
     * Gives callers the same RestTemplate this service uses for the platform.
     */
    public RestTemplate getDolphinRestTemplate() {
        return dolphinRestTemplate;
    }

    /**
     * 查询任务运行情况
     *
     * @param pageSize  页尺寸
     * @param pageNo    页码
     * @param procId    工作流ID
     * @param procName  搜索工作流名称
     * @param state     任务流实例执行状态
     * @param startDate 搜索开始时间
     * @param endDate   搜索结束时间
     * @return 任务运行情况
     */
    @Override
    public GeneralMsg queryTaskInfo(int pageSize, int pageNo, Long procId,
            String procName, StateTypeEnum state,
            Date startDate, Date endDate) {
        // All filters are passed to the path helper as given, so how null filters and the two
        // dates are encoded is up to it.
        String addr = config.getDolphinAddr() +
                API_LIST_TASK_INFO(config.getProjectCode(), pageSize,
                        pageNo, procId, procName, state, startDate, endDate);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        return msg;
    }

    /**
     * 查询指定任务实例日志
     *
     * @param taskId    任务实例ID
     * @param limit     返回的最大行数
     * @param skipLines 跳过的前N行
     * @return 日志
     */
    @Override
    public GeneralMsg getLogForTask(Integer taskId, Integer limit, Integer skipLines) {
        // The regex runs in multiline mode, so ".*" stops at line ends and only the first line
        // containing "- datax task params" is emptied; its line break stays, leaving a blank line.
        String addr = config.getDolphinAddr() +
                API_TASK_LOG(taskId, limit, skipLines);
        GeneralMsg msg = dolphinRestTemplate.getForObject(addr, GeneralMsg.class);
        Assert.notNull(msg, "调度平台通信异常");
        // 去除日志中第一处 datax 任务参数行
        msg.getData().put("message", msg.getData().getString("message")
                .replaceFirst("(?m).*- datax task params.*$", ""));
        return msg;
    }

    /**
     * Searches by name with paging arguments 1 and 1 and takes the id of the first totalList
     * entry. Any failure, including an empty list, is rethrown as a RuntimeException that names
     * the group.
     */
    @Override
    public Integer getWarningGroupIdByName(String name){
        try {
            String addr = config.getDolphinAddr() + API_WARN_GROUP_SEARCH(name, 1, 1);
            JSONObject list = dolphinRestTemplate.getForObject(addr, GeneralMsg.class).getData().to(JSONObject.class);
            return list.getJSONArray("totalList").getObject(0, JSONObject.class).getInteger("id");
        }catch (Exception e) {
            throw new RuntimeException(name + "：获取告警组ID失败！", e);
        }

    }

    /**
     * Fetches the project's task group list in one request, with Integer.MAX_VALUE and 1 as paging
     * arguments, and matches the name exactly here; the first match wins. With no match
     * Optional.get throws, which is rethrown as a RuntimeException that names the group.
     */
    @Override
    public Integer getTaskGroupIdByName(String name) {
        try {
            String addr = config.getDolphinAddr() + API_TASK_GROUP_SEARCH(config.getProjectCode(),Integer.MAX_VALUE, 1);
            JSONObject list = dolphinRestTemplate.getForObject(addr, GeneralMsg.class).getData().to(JSONObject.class);
            Optional<JSONObject> result = list.getJSONArray("totalList").toList(JSONObject.class).stream()
                    .filter(j -> j.getString("name").equals(name))
                    .findFirst();
            return result.get().getInteger("id");
        }catch (Exception e) {
            throw new RuntimeException(name + "：获取任务组ID失败！", e);
        }
    }
}
