/*
 * Tests workflow definitions end to end. It covers generating task codes, creating a process from
 * a task list, reading it back with typed task parameters, and appending tasks. It also covers
 * editing, releasing, deleting, and the force-delete path that starts a system workflow.
 * threeTasks supplies a shell, an SQL and a DataX node for several tests. The platform-facing
 * RestTemplate is injected by qualifier so one test can query the platform directly instead of
 * through the service.
 */
package com.elrotec.dolphin;

import com.alibaba.fastjson2.JSONObject;
import com.elrotec.dolphin.domain.ProcessTaskRelation;
import com.elrotec.dolphin.domain.model.ProcessTemplate;
import com.elrotec.dolphin.domain.model.TaskTemplate;
import com.elrotec.dolphin.domain.process.ProcessDetail;
import com.elrotec.dolphin.domain.task.DataXParam;
import com.elrotec.dolphin.domain.task.DolphinParam;
import com.elrotec.dolphin.domain.task.HttpTaskParams;
import com.elrotec.dolphin.domain.task.SQLParam;
import com.elrotec.dolphin.domain.task.ShellParam;
import com.elrotec.dolphin.domain.task.TaskDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** J3-J9 流定义 */
class ProcessDefinitionTest extends StandInTestBase {

    /**
     * Chosen by qualifier name; used only to read a system project's instances straight from the
     * platform.
     */
    @Autowired
    @Qualifier("dolphinRestTemplate")
    RestTemplate dolphinRestTemplate;

    /**
     * Builds new task objects on each call in the order shell, sql, datax, which the relation and
     * edit assertions depend on. The list is immutable, so callers copy it before inserting.
     */
    static List<TaskTemplate> threeTasks() {
        return List.of(task("shell", ShellParam.TASK_TYPE, new ShellParam().setRawScript("echo 1")),
                task("sql", SQLParam.TASK_TYPE, new SQLParam().setDatasource(3).setType("POSTGRESQL").setSql("select 1")),
                task("datax", DataXParam.TASK_TYPE, new DataXParam().setJson("{\"job\":1}")));
    }

    @Test
    void genTaskIdsGivesDistinctCodesAndRefusesLessThanOne() {
        // Three codes come back with no duplicate, and a count of zero is rejected with
        // IllegalArgumentException.
        assertThat(service.genTaskIds(3)).hasSize(3).doesNotHaveDuplicates();
        assertThatThrownBy(() -> service.genTaskIds(0)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void addProcessChainsTasksWithDefaults() {
        // The two-argument form links the tasks in list order and fills in default global
        // parameters.
        Long code = service.addProcess("三个任务", threeTasks());
        ProcessDetail detail = service.queryProcess(code);
        List<Long> codes = detail.getTaskDefinitionList().stream().map(TaskDefinition::getCode).toList();
        assertThat(codes).hasSize(3).doesNotContainNull();
        // The relations form a chain. For codes [a, b, c] the pre-task codes are [null, a, b] and
        // the post-task codes are [a, b, c].
        assertThat(detail.getProcessTaskRelationList()).extracting(ProcessTaskRelation::getPreTaskCode)
                .containsExactly(null, codes.get(0), codes.get(1));
        assertThat(detail.getProcessTaskRelationList()).extracting(ProcessTaskRelation::getPostTaskCode)
                .containsExactlyElementsOf(codes);
        // With no global parameters given, the defaults hold a YESTERDAY entry and the curdate
        // system placeholder.
        assertThat(detail.getProcessDefinition().getGlobalParams()).contains("YESTERDAY", "${system.biz.curdate}");
        // use-default-task-group 打开、use-default-warning-group 关闭
        assertThat(detail.getTaskDefinitionList()).extracting(TaskDefinition::getTaskGroupId).containsOnly(5);
        // Project 100 lists the new code mapped to its name.
        assertThat(service.queryProcessList(100L)).containsEntry(code, "三个任务");

        // Explicit global parameters replace the defaults rather than merging with them, and the
        // timeout argument reaches the definition.
        Long other = service.addProcess("带参数", threeTasks(), List.of(new DolphinParam().setProp("day").setValue("1")), 30);
        assertThat(service.queryProcess(other).getProcessDefinition())
                .satisfies(d -> assertThat(d.getGlobalParams()).contains("day").doesNotContain("YESTERDAY"))
                .satisfies(d -> assertThat(d.getTimeout()).isEqualTo(30));
        // A second process with an existing name fails with the add-failure message.
        assertThatThrownBy(() -> service.addProcess("带参数", threeTasks()))
                .hasMessageContaining("添加失败");
    }

    @Test
    void queryProcessTypesTaskParamsByKind() {
        // Copied because threeTasks returns an immutable list; the HTTP task goes in first.
        List<TaskTemplate> tasks = new ArrayList<>(threeTasks());
        tasks.add(0, task("http", HttpTaskParams.TASK_TYPE, new HttpTaskParams().setUrl("http://localhost/x").setHttpMethod("GET")
                .setLocalParams(List.of(new DolphinParam().setProp("day")))));
        Map<String, Object> params = new HashMap<>();
        // Each task's params come back as the concrete class for its type, collected here by task
        // name.
        service.queryProcess(service.addProcess("四种任务", tasks)).getTaskDefinitionList()
                .forEach(t -> params.put(t.getName(), t.getTaskParams()));
        // HTTP local parameters survive the round trip.
        assertThat(params.get("http")).isInstanceOfSatisfying(HttpTaskParams.class,
                p -> assertThat(p.getLocalParams().get(0).getProp()).isEqualTo("day"));
        assertThat(params.get("shell")).isInstanceOfSatisfying(ShellParam.class,
                p -> assertThat(p.getRawScript()).isEqualTo("echo 1"));
        assertThat(params.get("sql")).isInstanceOfSatisfying(SQLParam.class,
                p -> assertThat(p.getSql()).isEqualTo("select 1"));
        assertThat(params.get("datax")).isInstanceOfSatisfying(DataXParam.class,
                p -> assertThat(p.getJson()).isEqualTo("{\"job\":1}"));
    }

    @Test
    void appendSingleTaskAddsTheTaskAfterItsUpstreamTasks() {
        Long code = shellAndDataX("追加任务");
        // Takes the first listed task as the upstream node for the next append.
        Long shell = service.queryProcess(code).getTaskDefinitionList().get(0).getCode();
        // Given an upstream code, the new task is linked after that node.
        TaskDefinition after = service.appendSingleTask(code, task("after", ShellParam.TASK_TYPE, new ShellParam()), shell);
        // Given no upstream code, the relation comes back with pre-task code 0 rather than null,
        // as the assertion below expects.
        TaskDefinition alone = service.appendSingleTask(code, task("alone", ShellParam.TASK_TYPE, new ShellParam()));
        ProcessDetail detail = service.queryProcess(code);
        assertThat(detail.getTaskDefinitionList()).extracting(TaskDefinition::getName).contains("after", "alone");
        assertThat(detail.getProcessTaskRelationList())
                .anyMatch(r -> shell.equals(r.getPreTaskCode()) && after.getCode().equals(r.getPostTaskCode()))
                .anyMatch(r -> Long.valueOf(0).equals(r.getPreTaskCode()) && alone.getCode().equals(r.getPostTaskCode()));
        // A null process code is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> service.appendSingleTask(null, new TaskDefinition()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void editProcessReplacesTasksAndRelations() {
        Long code = shellAndDataX("修改前");
        ProcessTemplate template = new ProcessTemplate();
        template.setName("修改后");
        template.getTaskDefinitionJson().addAll(threeTasks());
        assertThat(service.editProcess(code, template)).isTrue();
        ProcessDetail detail = service.queryProcess(code);
        assertThat(detail.getProcessDefinition().getName()).isEqualTo("修改后");
        // One edit raises the definition version to 2.
        assertThat(detail.getProcessDefinition().getVersion()).isEqualTo(2);
        // The old tasks are replaced rather than merged: only the three new names remain, joined
        // by three relations.
        assertThat(detail.getTaskDefinitionList()).extracting(TaskDefinition::getName).containsExactly("shell", "sql", "datax");
        assertThat(detail.getProcessTaskRelationList()).hasSize(3);
    }

    @Test
    void alterProcessAndDeleteProcess() {
        Long code = shellAndDataX("上下线");
        // Deletion is refused while the process is released.
        assertThat(service.deleteProcess(code)).isFalse();
        service.alterProcess(code, false);
        assertThat(service.queryProcess(code).getProcessDefinition().getReleaseState()).isEqualTo("OFFLINE");
        service.alterProcess(code, true);
        assertThat(service.queryProcess(code).getProcessDefinition().getReleaseState()).isEqualTo("ONLINE");
        service.alterProcess(code, false);
        // Once the process is offline, deletion succeeds and the code drops out of the project
        // list.
        assertThat(service.deleteProcess(code)).isTrue();
        assertThat(service.queryProcessList(100L)).doesNotContainKey(code);
    }

    @Test
    void forceDeleteStartsTheSystemDeleteWorkflow() {
        // Force delete starts the system delete workflow with parameters naming the target, rather
        // than deleting in place.
        service.forceDeleteProcess(4711L);
        Long sysCode = service.loadSysProcByName("odin_sys_删除工作流");
        // The system workflow's instances live in project 200, so they are read from the platform
        // directly.
        JSONObject answer = dolphinRestTemplate.getForObject(config.getDolphinAddr()
                + "/projects/200/process-instances?pageNo=1&pageSize=10&processDefineCode=" + sysCode, JSONObject.class);
        JSONObject startParams = answer.getJSONObject("data").getJSONArray("totalList").getJSONObject(0).getJSONObject("startParams");
        // The start parameters carry project 100, target code 4711 and chunk size 100; only the
        // presence of the delay key is checked.
        assertThat(startParams).containsEntry("projCode", 100).containsEntry("procCode", 4711)
                .containsEntry("chunkSize", 100).containsKey("delayPerOp");
    }
}
