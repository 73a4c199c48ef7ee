/*
 * Static helpers that build relative URL paths with query strings for the scheduler's HTTP API,
 * plus a few fixed names and one shared date formatter. Most paths start with
 * /projects/{projectCode}, and each helper only concatenates its arguments in a fixed order. Names
 * and search text pass through URIEncoder.encodeURIComponent, while numeric ids, enum values and
 * executeType strings are appended as they are. Filters that are checked for null become empty
 * query values, and dates are rendered by sdf before encoding.
 */
package com.elrotec.dolphin.utils.constant;

import com.elrotec.dolphin.utils.StringUtils;
import com.elrotec.dolphin.utils.http.URIEncoder;
import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

public class DolphinConstants {
    public static final String CONST_PROC_DEL_NAME = "odin_sys_删除工作流";
    public static final String CONST_DATASOURCE_DOLPHIN_NAME = "odin_dolphin";
    public static final String CONST_DATASOURCE_MAIN_NAME = "odin_portal";
    public static final String CONST_DATASOURCE_DATA_NAME = "odin_data";

    /**
     * A null pageSize becomes Integer.MAX_VALUE (2147483647), so a single page returns every
     * matching data source.
     */
    public static String API_LIST_DATASOURCES(int pageNo, Integer pageSize, String searchVal) {
        // pageSize and searchVal go through StringUtils.nvl with Integer.MAX_VALUE and an empty
        // string as the alternatives.
        return "/datasources?pageNo=" + pageNo + "&pageSize=" + StringUtils.nvl(pageSize, Integer.MAX_VALUE)
                + "&searchVal=" + URIEncoder.encodeURIComponent(StringUtils.nvl(searchVal, ""));
    }

    /**
     * Example: projectCode 7 and number 3 give
     * /projects/7/task-definition/gen-task-codes?genNum=3.
     */
    public static String API_GEN_TASK_CODES(Long projectCode, Integer number) {
        return "/projects/" + projectCode + "/task-definition/gen-task-codes?genNum=" + number;
    }

    public static String API_ADD_SINGLE_TASK(Long projectCode) {
        return "/projects/" + projectCode + "/task-definition/save-single";
    }

    /**
     * API_ONLINE_PROCESS extends this same path with /release.
     */
    public static String API_MOD_PROCESS(Long projectCode, Long processCode) {
        return "/projects/" + projectCode + "/process-definition/" + processCode;
    }

    public static String API_ONLINE_PROCESS(Long projectCode, Long processCode) {
        return "/projects/" + projectCode + "/process-definition/" + processCode + "/release";
    }
    /**
     * @return /projects/{projectCode}/process-definition/verify-name
     */
    public static String API_VER_PROCESS_NAME(Long projectCode, String processName, Long code) {

        // Example: projectCode 5, name etl, code 9 give
        // /projects/5/process-definition/verify-name?name=etl&code=9; a null code drops the &code
        // part.
        String baseUri = "/projects/" + projectCode + "/process-definition/verify-name?name=" + URIEncoder.encodeURIComponent(processName);
        if (null == code) {
            return baseUri;
        } else {
            return baseUri + "&code=" + code;
        }
    }

    /**
     * Delegates with a null code, so the URL carries only the project and the encoded name.
     */
    public static String API_VER_PROCESS_NAME(Long projectCode, String processName) {
        return API_VER_PROCESS_NAME(projectCode, processName, null);
    }

    public static String API_ADD_PROCESS(Long projectCode) {
        return "/projects/" + projectCode + "/process-definition";
    }

    /**
     * The query puts pageSize first although the method takes pageNo first; swapping the arguments
     * at a call site changes the page.
     */
    public static String API_QUERY_PROCESS(Long projectCode, int pageNo, int pageSize) {
        return "/projects/" + projectCode + "/process-definition?pageSize=" + pageSize + "&pageNo=" + pageNo;
    }

    /**
     * One immutable FastDateFormat is shared by every helper; it is built without a zone or
     * locale, so it formats in the JVM default time zone.
     */
    public static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public static String API_LIST_SCHEDULES(Long projectCode, Integer pageSize, Integer pageNo, Long processDefinitionCode) {
        return "/projects/" + projectCode + "/schedules" +
                "?pageSize=" + pageSize +
                "&pageNo=" + pageNo +
                "&processDefinitionCode=" + processDefinitionCode;
    }

    public static String API_MAKE_SCHEDULE(long projectCode) {
        return "/projects/" + projectCode + "/schedules";
    }

    public static String API_ALTER_SCHEDULE(long projectCode, long scheduleId) {
        return "/projects/" + projectCode + "/schedules/" + scheduleId;
    }

    /**
     * Example: projectCode 2, scheduleId 8 and online false give /projects/2/schedules/8/offline.
     */
    public static String API_SCHEDULE_ONLINE(Long projectCode, Long scheduleId, boolean online) {
        return "/projects/" + projectCode + "/schedules/" + scheduleId + "/" + (online ? "online" : "offline");
    }

    /**
     * scheduleId is written twice: once as a path segment and once as a query parameter.
     */
    public static String API_MOD_SCHEDULE(Long projectCode, Long scheduleId) {
        return "/projects/" + projectCode + "/schedules/" + scheduleId + "?scheduleId=" + scheduleId;
    }

    public static String API_EXEC_PROCESS(Long projectCode) {
        return "/projects/" + projectCode + "/executors/start-process-instance";
    }

    /**
     * searchVal, host and executorName are always sent empty. stateType is read from the enum's
     * value field, so StateTypeEnum.OTHER, whose value is empty, yields the same query as null.
     */
    public static String API_LIST_TASK_INFO(long projectCode, int pageSize, int pageNo, Long processInstanceId, String processInstanceName, StateTypeEnum stateType, Date startDate, Date endDate) {
        return "/projects/" + projectCode + "/task-instances" +
                "?pageSize=" + pageSize +
                "&pageNo=" + pageNo +
                "&searchVal=" +
                "&processInstanceId=" + (null == processInstanceId ? "" : processInstanceId) +
                "&host=" +
                "&stateType=" + (null == stateType ? "" : stateType.value) +
                "&startDate=" + (null == startDate ? "" : URIEncoder.encodeURIComponent(sdf.format(startDate))) +
                "&endDate=" + (null == endDate ? "" : URIEncoder.encodeURIComponent(sdf.format(endDate))) +
                "&executorName=" +
                "&processInstanceName=" + (null == processInstanceName ? "" : URIEncoder.encodeURIComponent(processInstanceName));
    }

    /**
     * Example: taskId 12, limit 100 and skip 0 give
     * /log/detail?taskInstanceId=12&limit=100&skipLineNum=0.
     */
    public static String API_TASK_LOG(Integer taskId, Integer limit, Integer skip) {
        return "/log/detail?taskInstanceId=" + taskId +
                "&limit=" + limit +
                "&skipLineNum=" + skip;
    }

    public static String API_WARN_GROUP_SEARCH(String name, Integer pageSize, Integer pageNo) {
        return "/alert-groups" +
                "?pageSize=" + pageSize +
                "&pageNo=" + pageNo +
                "&searchVal=" + (null == name ? "" : URIEncoder.encodeURIComponent(name));
    }

    /**
     * Unlike most helpers, projectCode goes into the query rather than the path, and pageNo
     * precedes pageSize.
     */
    public static String API_TASK_GROUP_SEARCH(long projectCode, Integer pageSize, Integer pageNo) {
        return "/task-group/query-list-by-projectCode" +
                "?pageNo=" + pageNo +
                "&pageSize=" + pageSize +
                "&projectCode=" + projectCode;
    }

    /**
     * stateType here is a plain String appended without encoding, unlike the enum used by
     * API_LIST_TASK_INFO.
     */
    public static String API_PROC_LOG(long projectCode, int pageNo, int pageSize, String searchVal, Long processDefineCode, String executorName, String stateType, Date startDate, Date endDate) {
        return "/projects/" + projectCode + "/process-instances" +
                "?pageNo=" + pageNo +
                "&pageSize=" + pageSize +
                "&searchVal=" + (null == searchVal ? "" : URIEncoder.encodeURIComponent(searchVal)) +
                "&executorName=" + (null == executorName ? "" : URIEncoder.encodeURIComponent(executorName)) +
                "&processDefineCode=" + (null == processDefineCode ? "" : processDefineCode) +
                "&stateType=" + (null == stateType ? "" : stateType) +
                "&startDate=" + (null == startDate ? "" : URIEncoder.encodeURIComponent(sdf.format(startDate))) +
                "&endDate=" + (null == endDate ? "" : URIEncoder.encodeURIComponent(sdf.format(endDate)));
    }

    /**
     * executeType is appended unencoded; the ProcessInstanceOP value strings contain only capital
     * letters and underscores.
     */
    public static String API_MOD_PROCESS_INSTANCE(long projectCode, long processInstanceId, String executeType) {
        //执行工作流
        // 1 STOP              停止
        // 2 RECOVER_SUSPENDED_PROCESS       恢复
        // 3 REPEAT_RUNNING                  重试
        // 4 PAUSE                           暂停
        // 5 START_FAILURE_TASK_PROCESS      从失败节点开始执行
        return "/projects/" + projectCode + "/executors/execute" +
                "?processInstanceId=" + processInstanceId +
                "&executeType=" + executeType;
    }

    /**
     * Only executeType appears in this URL; no instance id is part of the path or the query.
     */
    public static String API_MOD_PROCESS_INSTANCE_BATCH(long projectCode, String executeType) {
        //执行工作流
        // 1 STOP              停止
        // 2 RECOVER_SUSPENDED_PROCESS       恢复
        // 3 REPEAT_RUNNING                  重试
        // 4 PAUSE                           暂停
        // 5 START_FAILURE_TASK_PROCESS      从失败节点开始执行
        return "/projects/" + projectCode + "/executors/batch-execute" +
                "?&executeType=" + executeType;
    }

    public static String API_DEL_PROCESS_INSTANCE_BATCH(long projectCode) {
        return "/projects/" + projectCode + "/process-instances/batch-delete";
    }
}
