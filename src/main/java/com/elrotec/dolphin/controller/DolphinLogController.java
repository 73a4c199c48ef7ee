/*
 * REST endpoints under /odin/dolphin/monitor for paging task logs, reading a task's log text,
 * paging workflow instances and applying an operation to one instance. Each method turns optional
 * string parameters into enum values, hands everything to the injected DolphinService and returns
 * its GeneralMsg. The controller keeps no state of its own beyond that service, so calls need no
 * particular order.
 */
package com.elrotec.dolphin.controller;

import com.alibaba.fastjson2.JSONObject;
import com.elrotec.dolphin.domain.model.GeneralMsg;
import com.elrotec.dolphin.service.DolphinService;
import com.elrotec.dolphin.utils.constant.ProcessInstanceOP;
import com.elrotec.dolphin.utils.constant.StateTypeEnum;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "海豚监控接口")
@RequestMapping(value = {"/odin/dolphin/monitor"})
public class DolphinLogController {
    // Does all querying and instance operations; the controller only adapts request parameters to
    // its methods.
    @Autowired
    DolphinService dolphinService;

    /**
     * @param pageNo   页码
     * @param pageSize 页面大小
     * @return 分页查询
     */
    @Operation(summary = "分页查询任务日志")
    @GetMapping(value = {"/task-list"})
    public GeneralMsg queryDolphinLogPage(@Parameter(description = "页码", required = true) @RequestParam(value = "pageNo")
                                          int pageNo,
                                          @Parameter(description = "页面大小", required = false) @RequestParam(value = "pageSize", required = false, defaultValue = "10")
                                          int pageSize,
                                          @Parameter(description = "工作流实例Id", required = false) @RequestParam(value = "procId", required = false)
                                          Long procId,
                                          @Parameter(description = "工作流名称", required = false) @RequestParam(value = "processInstanceName", required = false)
                                          String procName,
                                          @Parameter(description = "状态", required = false) @RequestParam(value = "state", required = false)
                                          String state,
                                          @Parameter(description = "起始日期", required = false) @RequestParam(value = "startDate", required = false)
                                          Date startDate,
                                          @Parameter(description = "结束日期", required = false) @RequestParam(value = "endDate", required = false)
                                          Date endDate) {

        // The service takes pageSize before pageNo, the reverse of the request's parameter order.
        // The state text goes through StateTypeEnum.valueOf, so it must match a constant name
        // exactly, including case; an unknown name throws IllegalArgumentException, and an absent
        // state is passed on as null.
        return dolphinService.queryTaskInfo(pageSize, pageNo, procId, procName, state != null ? StateTypeEnum.valueOf(state) : null,
                startDate, endDate);
    }

    /**
     * @param taskInstanceId 任务实例Id
     * @param limit          最大行数
     * @param skipLineNum    跳过行数
     * @return 任务日志内容
     */
    @Operation(summary = "获取任务日志内容")
    @GetMapping(value = {"/task-detail"})
    public GeneralMsg queryDolphinLogDetail(@Parameter(description = "任务实例Id", required = true) @RequestParam(value = "taskInstanceId") int taskInstanceId,
                                            @Parameter(description = "最大行数", required = true) @RequestParam(value = "limit", required = false, defaultValue = "1000") int limit,
                                            @Parameter(description = "跳过行数", required = true) @RequestParam(value = "skipLineNum", required = false, defaultValue = "0") int skipLineNum) {
        // The three values are passed through unchanged with no bounds check here; when omitted,
        // limit is 1000 and skipLineNum is 0, so the first request reads from the top of the log.
        return dolphinService.getLogForTask(taskInstanceId, limit, skipLineNum);
    }

    /**
     * @param pageNo    页码
     * @param pageSize  页面大小
     * @param procCode  工作流定义编码
     * @param stateType 状态
     * @return 分页查询工作流实例
     */
    @Operation(summary = "分页查询工作流实例日志")
    @GetMapping(value = {"/process"})
    public GeneralMsg queryDolphinLogProcess(@Parameter(description = "页码", required = true) @RequestParam(value = "pageNo") int pageNo,
                                             @Parameter(description = "页面大小", required = false) @RequestParam(value = "pageSize", required = false, defaultValue = "10") int pageSize,
                                             @Parameter(description = "搜索", required = false) @RequestParam(value = "searchVal", required = false) String searchVal,
                                             @Parameter(description = "工作流定义编码", required = false) @RequestParam(value = "procCode", required = false) Long procCode,
                                             @Parameter(description = "状态", required = false) @RequestParam(value = "stateType", required = false) String stateType) {


        // procCode picks the lookup: when it is null the instances are searched by searchVal;
        // otherwise they are looked up by definition code and searchVal is ignored. For example,
        // procCode=42 with searchVal="abc" calls getInstanceByProcessPaging(42, ...) and "abc" is
        // dropped. Unlike task-list, pageNo comes before pageSize here, and stateType needs an
        // exact enum constant name or valueOf throws.
        return procCode == null
                ? dolphinService.getInstanceByNamePaging(searchVal, stateType != null ? StateTypeEnum.valueOf(stateType) : null, pageNo, pageSize)
                : dolphinService.getInstanceByProcessPaging(procCode, stateType != null ? StateTypeEnum.valueOf(stateType) : null, pageNo, pageSize);
    }

    /**
     * @return 操作工作流实例
     */
    @Operation(summary = "操作工作流实例")
    @PutMapping(value = {"/process"})
    public GeneralMsg alterProcessInstance(@Parameter(description = "工作流实例Id", required = true) @RequestParam(value = "instanceId")
                                           long instanceId,
                                           @Parameter(description = "操作", required = true) @RequestBody JSONObject
                                                   oper) {
        // The body is expected to carry an "oper" field whose text is an exact ProcessInstanceOP
        // constant name, which valueOf resolves.
        dolphinService.modProcessInstance(instanceId, oper != null ? ProcessInstanceOP.valueOf(oper.getString("oper")) : null);
        // The success message is returned whenever modProcessInstance returns without throwing;
        // any exception it throws propagates instead.
        return GeneralMsg.success("操作成功");
    }
}
