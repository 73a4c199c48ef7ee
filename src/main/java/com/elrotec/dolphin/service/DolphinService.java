/*
 * Declares the client operations on the workflow scheduler. They cover generating task codes,
 * loading data sources and system processes, and creating, editing, querying and deleting process
 * definitions. They also cover controlling and listing process instances, managing schedules,
 * reading task instances and logs, and resolving warning and task group ids by name. Several
 * methods come as overloads that differ only in optional arguments. Paged queries return
 * GeneralMsg, while full queries return lists.
 */
package com.elrotec.dolphin.service;

import com.elrotec.dolphin.domain.model.ExecTemplate;
import com.elrotec.dolphin.domain.model.GeneralMsg;
import com.elrotec.dolphin.domain.model.ProcessTemplate;
import com.elrotec.dolphin.domain.model.ScheduleTemplate;
import com.elrotec.dolphin.domain.model.TaskTemplate;
import com.elrotec.dolphin.domain.process.ProcessDetail;
import com.elrotec.dolphin.domain.process.ProcessInstanceInfo;
import com.elrotec.dolphin.domain.process.Schedule;
import com.elrotec.dolphin.domain.task.DolphinParam;
import com.elrotec.dolphin.domain.task.TaskDefinition;
import com.elrotec.dolphin.utils.constant.ProcessInstanceOP;
import com.elrotec.dolphin.utils.constant.StateTypeEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DolphinService {

    /**
     * 生成任务的TaskCodes
     */
    List<Long> genTaskIds(int number);

    /**
     * 加载内置的数据源
     */
    void loadInternalDataSources();

    /**
     * load system process
     *
     * @param name name of the process
     * @return code of the process
     */
    Long loadSysProcByName(String name);

    /**
     * prevTaskCodes is varargs, so a caller may pass zero, one or several previous task codes.
     */
    TaskDefinition appendSingleTask(final Long processCode, final TaskDefinition taskDefinition, final Long... prevTaskCodes);

    Long addProcess(String processName, List<TaskTemplate> taskTemplateList);

    /**
     * Extends the name-and-templates overload with global parameters and an Integer timeout; the
     * ProcessTemplate overload takes everything as one object.
     */
    Long addProcess(String processName, List<TaskTemplate> taskTemplateList, List<DolphinParam> globalParams, Integer timeout);

    Long addProcess(ProcessTemplate processTemplate);

    ProcessDetail queryProcess(long processCode);

    Map<Long, String> queryProcessList(long projectCode);

    boolean deleteProcess(long processCode);

    boolean deleteSchedule(long scheduleId);

    boolean editProcess(long processCode, ProcessTemplate template);

    List<ProcessInstanceInfo> getAllInstanceByProcess(long processCode, StateTypeEnum state);

    /**
     * Here pageNo comes before pageSize, whereas queryTaskInfo takes pageSize first.
     */
    GeneralMsg getInstanceByProcessPaging(long processCode, StateTypeEnum state, int pageNo, int pageSize);

    GeneralMsg getInstanceByNamePaging(String name, StateTypeEnum stateTypeEnum, int pageNo, int pageSize);

    List<ProcessInstanceInfo> getAllInstanceByProcess(long processCode);

    /**
     * The single-instance form returns nothing, while the batch and by-code forms return a
     * boolean.
     */
    void modProcessInstance(long instanceId, ProcessInstanceOP op);

    boolean modProcessInstanceBatch(long[] instanceIds, ProcessInstanceOP op);

    boolean delProcessInstanceBatch(long[] instanceIds);

    boolean modAllProcessInstanceByCode(long processCode, ProcessInstanceOP op);

    boolean delAllProcessInstanceByCode(long processCode);

    void forceDeleteProcess(long processCode);

    void alterProcess(long processCode, boolean online);

    boolean execProcess(ExecTemplate template);

    Schedule makeSchedule(ScheduleTemplate template);

    void alterSchedule(ScheduleTemplate template);

    Schedule queryScheduleByProc(long processCode);

    /**
     * Overload of alterSchedule(ScheduleTemplate) that switches a schedule by id and returns a
     * boolean instead of void.
     */
    boolean alterSchedule(long scheduleId, boolean online);

    /**
     * The argument order mirrors DolphinConstants.API_LIST_TASK_INFO after its projectCode
     * argument.
     */
    GeneralMsg queryTaskInfo(int pageSize, int pageNo, Long processInstanceId, String processInstanceName, StateTypeEnum stateType, Date startDate, Date endDate);

    GeneralMsg getLogForTask(Integer taskId, Integer limit, Integer skipLines);

    Integer getWarningGroupIdByName(String name);

    Integer getTaskGroupIdByName(String name);
}
