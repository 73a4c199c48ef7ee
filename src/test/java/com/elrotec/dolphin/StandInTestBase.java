package com.elrotec.dolphin;

import com.elrotec.dolphin.config.OdinDolphinConfig;
import com.elrotec.dolphin.domain.model.TaskTemplate;
import com.elrotec.dolphin.domain.task.BaseParams;
import com.elrotec.dolphin.domain.task.DataXParam;
import com.elrotec.dolphin.domain.task.ShellParam;
import com.elrotec.dolphin.service.DolphinService;
import dolphin.standin.DolphinStandIn;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * 应用（随机端口）连到进程内的海豚调度替身；其余配置取自 application.yml
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"odin.dolphin.use-default-task-group=true", "odin.callback.secret=test-secret"})
public abstract class StandInTestBase {

    static final String TOKEN = "test-token";
    // Started in a static initializer so that the port exists before the @DynamicPropertySource
    // method runs. This class never calls stop, so the server stays up for the rest of the test
    // run.
    static final DolphinStandIn STAND_IN = startStandIn();

    @Autowired
    DolphinService service;
    @Autowired
    OdinDolphinConfig config;
    @Autowired
    TestRestTemplate http;

    static DolphinStandIn startStandIn() {
        try {
            // Port 0 lets the server take any free port; getPort reads the real one back.
            return new DolphinStandIn(0, TOKEN);
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    static String standInAddr() {
        return "http://localhost:" + STAND_IN.getPort() + "/dolphinscheduler";
    }

    @DynamicPropertySource
    static void dolphin(DynamicPropertyRegistry registry) {
        // Spring calls the supplier when it resolves the property, after STAND_IN has been
        // created.
        registry.add("odin.dolphin.dolphin-addr", StandInTestBase::standInAddr);
        registry.add("odin.dolphin.token", () -> TOKEN);
    }

    static TaskTemplate task(String name, String type, BaseParams params) {
        TaskTemplate task = new TaskTemplate();
        task.setName(name);
        task.setTaskType(type);
        task.setTaskParams(params);
        return task;
    }

    /** 一个 SHELL 任务与一个 DATAX 任务的流，默认上线 */
    Long shellAndDataX(String name) {
        return service.addProcess(name, List.of(
                task("shell", ShellParam.TASK_TYPE, new ShellParam().setRawScript("echo hi")),
                task("datax", DataXParam.TASK_TYPE, new DataXParam().setJson("{\"job\":{}}"))));
    }
}
