/*
 * Tests the instance lifecycle through the service and through the monitor HTTP endpoints. It
 * starts processes and lists instances by definition code or by name, with state filters and
 * paging. It pauses, recovers, stops and deletes instances, singly or in batches, then lists task
 * instances and reads task logs. Each test builds its own two-task process through the base class
 * helper, so no two tests share instances. The private helpers start a run, look up one instance's
 * state, and unwrap the totalList array from a paged reply.
 */
package com.elrotec.dolphin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.elrotec.dolphin.domain.model.ExecTemplate;
import com.elrotec.dolphin.domain.model.GeneralMsg;
import com.elrotec.dolphin.domain.process.ProcessInstanceInfo;
import com.elrotec.dolphin.utils.constant.ProcessInstanceOP;
import com.elrotec.dolphin.utils.constant.StateTypeEnum;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.HttpHeaders;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** J10-J15 运行、流实例、任务实例与日志 */
class InstanceTest extends StandInTestBase {

    /**
     * Asserts that the start succeeded, then takes element 0 of the instance list. The paging and
     * batch tests treat that element as the run just started.
     */
    private ProcessInstanceInfo run(Long code) {
        assertThat(service.execProcess(ExecTemplate.builder().processDefinitionCode(code).build())).isTrue();
        return service.getAllInstanceByProcess(code).get(0);
    }

    /**
     * Returns the literal DELETED when the id is no longer listed, so a removal can be asserted
     * like any other state.
     */
    private String state(Long code, long id) {
        return service.getAllInstanceByProcess(code).stream().filter(i -> i.getId() == id).findFirst()
                .map(ProcessInstanceInfo::getState).orElse("DELETED");
    }

    /**
     * Reads the page rows from data.totalList of a reply the service already parsed.
     */
    private JSONArray list(GeneralMsg msg) {
        return msg.getData().getJSONArray("totalList");
    }

    /**
     * Does the same unwrapping for a raw GET on the test HTTP client, whose monitor endpoints
     * answer in the same envelope.
     */
    private JSONArray get(String url) {
        return http.getForObject(url, JSONObject.class).getJSONObject("data").getJSONArray("totalList");
    }

    @Test
    void execProcessStartsAnInstanceWithItsStartParams() {
        Long code = shellAndDataX("启动");
        ExecTemplate template = ExecTemplate.builder().processDefinitionCode(code).startParams(Map.of("day", "2026-12-17")).build();
        assertThat(service.execProcess(template)).isTrue();
        // Page 1 of size 10 on a fresh process holds only the instance just started, so index 0 is
        // that instance.
        JSONObject instance = list(service.getInstanceByProcessPaging(code, null, 1, 10)).getJSONObject(0);
        assertThat(instance.getString("state")).isEqualTo("RUNNING_EXECUTION");
        // The start parameters given in the template come back on the instance unchanged.
        assertThat(instance.getJSONObject("startParams")).containsEntry("day", "2026-12-17");
    }

    @Test
    void instancesAreListedByProcessAndByNameWithStateFilter() {
        Long code = shellAndDataX("日报 流程");
        long stopped = run(code).getId();
        // Stopping the first run leaves one STOP instance and one running instance, which the
        // filters below tell apart.
        service.modProcessInstance(stopped, ProcessInstanceOP.STOP);
        long running = run(code).getId();
        assertThat(service.getAllInstanceByProcess(code)).hasSize(2);
        assertThat(service.getAllInstanceByProcess(code, StateTypeEnum.STOP)).extracting(ProcessInstanceInfo::getId).containsExactly(stopped);
        // Page 2 with page size 1 holds the second of two instances, so paging is applied.
        assertThat(list(service.getInstanceByProcessPaging(code, null, 2, 1))).hasSize(1);
        assertThat(list(service.getInstanceByNamePaging("日报 流程", StateTypeEnum.RUNNING_EXECUTION, 1, 10))
                .toList(ProcessInstanceInfo.class)).extracting(ProcessInstanceInfo::getId).containsExactly(running);
        // A name holding & and braces matches nothing. The query value must therefore reach the
        // platform whole rather than cut at the &.
        assertThat(list(service.getInstanceByNamePaging("日报 流程&{x}", null, 1, 10))).isEmpty();

        // Filtering by definition code over HTTP returns both instances.
        assertThat(get("/odin/dolphin/monitor/process?pageNo=1&pageSize=10&procCode=" + code)).hasSize(2);
        // Name search combined with the STOP state matches only the stopped run.
        assertThat(get("/odin/dolphin/monitor/process?pageNo=1&searchVal=日报 流程&stateType=STOP")).hasSize(1);
        // An unknown state name is rejected with a non-2xx status.
        assertThat(http.getForEntity("/odin/dolphin/monitor/process?pageNo=1&stateType=NOPE", String.class).getStatusCode().is2xxSuccessful()).isFalse();
        // Without pageNo the endpoint answers 400, so that parameter is required.
        assertThat(http.getForEntity("/odin/dolphin/monitor/process?procCode=" + code, String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void instanceOperationsChangeStateOrAreRefused() {
        Long code = shellAndDataX("操作实例");
        long id = run(code).getId();
        // PAUSE moves the running instance into the PAUSE state.
        service.modProcessInstance(id, ProcessInstanceOP.PAUSE);
        assertThat(state(code, id)).isEqualTo("PAUSE");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Recovery is sent as a PUT with the instance id in the query and the operation in a JSON
        // body, and the reply envelope reports success.
        ResponseEntity<GeneralMsg> answer = http.exchange("/odin/dolphin/monitor/process?instanceId=" + id, HttpMethod.PUT,
                new HttpEntity<>("{\"oper\":\"RECOVER_SUSPENDED_PROCESS\"}", headers), GeneralMsg.class);
        assertThat(answer.getBody().getSuccess()).isTrue();
        // Recovering puts the instance back into RUNNING_EXECUTION.
        assertThat(state(code, id)).isEqualTo("RUNNING_EXECUTION");
        // Rerunning failed tasks is refused for a running instance, and the service raises that
        // refusal as an exception with the instance-operation message.
        assertThatThrownBy(() -> service.modProcessInstance(id, ProcessInstanceOP.START_FAILURE_TASK_PROCESS))
                .hasMessageContaining("任务流实例操作失败");
    }

    @Test
    void batchCallsTouchOnlyTheRightInstances() {
        Long code = shellAndDataX("批量");
        long stopped = run(code).getId();
        service.modProcessInstance(stopped, ProcessInstanceOP.STOP);
        long running = run(code).getId();
        // The batch pause by definition code returns true. It pauses only the running instance and
        // leaves the stopped one in STOP.
        assertThat(service.modAllProcessInstanceByCode(code, ProcessInstanceOP.PAUSE)).isTrue();
        assertThat(state(code, stopped)).isEqualTo("STOP");
        assertThat(state(code, running)).isEqualTo("PAUSE");
        long third = run(code).getId();
        // Deleting all by code removes the stopped and the paused instances but keeps the third,
        // which is still running.
        assertThat(service.delAllProcessInstanceByCode(code)).isTrue();
        assertThat(service.getAllInstanceByProcess(code)).extracting(ProcessInstanceInfo::getId).containsExactly(third);
        // A running instance cannot be deleted, so the batch delete reports false.
        assertThat(service.delProcessInstanceBatch(new long[]{third})).isFalse();
        // Once the instance is stopped, the same batch delete succeeds and the list is empty.
        assertThat(service.modProcessInstanceBatch(new long[]{third}, ProcessInstanceOP.STOP)).isTrue();
        assertThat(service.delProcessInstanceBatch(new long[]{third})).isTrue();
        assertThat(service.getAllInstanceByProcess(code)).isEmpty();
    }

    @Test
    void taskInstancesAreFilteredByInstanceNameStateAndDates() {
        long id = run(shellAndDataX("任务 实例")).getId();
        // Filtering by instance id alone returns one task instance per node, which is two for this
        // process.
        assertThat(list(service.queryTaskInfo(10, 1, id, null, null, null, null))).hasSize(2);
        // A start date far in the past keeps both tasks.
        assertThat(get("/odin/dolphin/monitor/task-list?pageNo=1&procId=" + id + "&startDate=2000/01/01 00:00:00")).hasSize(2);
        // Instance name plus the running state matches both tasks while the instance runs.
        assertThat(get("/odin/dolphin/monitor/task-list?pageNo=1&processInstanceName=任务 实例&state=RUNNING_EXECUTION")).hasSize(2);
        // An end date far in the past excludes every task.
        assertThat(get("/odin/dolphin/monitor/task-list?pageNo=1&processInstanceName=任务 实例&state=RUNNING_EXECUTION"
                + "&endDate=2000/01/01 00:00:00")).isEmpty();
        // An & inside the name must stay part of the value, so nothing matches.
        assertThat(list(service.queryTaskInfo(10, 1, null, "任务 实例&x", null, null, null))).isEmpty();
    }

    @Test
    void dataXLogsLoseTheirParamsLine() {
        long id = run(shellAndDataX("日志")).getId();
        for (JSONObject task : list(service.queryTaskInfo(10, 1, id, null, null, null, null)).toList(JSONObject.class)) {
            // The service and the task-detail endpoint must return identical log text for the same
            // task instance, and that text contains the task name.
            String log = service.getLogForTask(task.getInteger("id"), 100, 0).getData().getString("message");
            String viaHttp = http.getForObject("/odin/dolphin/monitor/task-detail?taskInstanceId=" + task.getInteger("id"),
                    GeneralMsg.class).getData().getString("message");
            assertThat(viaHttp).isEqualTo(log).contains(task.getString("name"));
            // DataX logs have their task-params line stripped, while shell logs keep theirs.
            if (task.getString("taskType").equals("DATAX"))
                assertThat(log).doesNotContain("task params");
            else
                assertThat(log).contains("shell task params");
        }
    }
}
