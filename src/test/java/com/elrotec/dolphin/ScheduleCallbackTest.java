/*
 * Tests schedules, group-id lookups, the callback endpoint and the generated API description. Two
 * extra callback handler beans are registered: one that throws on every message and one that
 * records task names in a static list. Together they show that one failing handler does not stop
 * delivery to the others. One test turns on a flag in the shared config bean and resets it in
 * finally, because that bean outlives the test.
 */
package com.elrotec.dolphin;

import com.elrotec.dolphin.config.CallbackInterceptor;
import com.elrotec.dolphin.controller.CallbackController;
import com.elrotec.dolphin.domain.model.ScheduleTemplate;
import com.elrotec.dolphin.domain.process.Schedule;
import com.elrotec.dolphin.service.DolphinCallbackHandler;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** J16 定时任务、J17 告警组与任务组、J18 回调、J19 接口描述 */
class ScheduleCallbackTest extends StandInTestBase {

    /**
     * Static and copy-on-write because the recording handler adds to it on the request thread
     * while the test thread reads it.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();

    @TestConfiguration
    static class Handlers {
        @Bean
        DolphinCallbackHandler failingHandler() {
            // Throws on every message. The callback still answers 200 and the recording handler
            // still sees both messages.
            return param -> {
                throw new IllegalStateException("处理失败");
            };
        }

        @Bean
        DolphinCallbackHandler recordingHandler() {
            // Keeps only the task name of each message.
            return param -> received.add(param.getTaskName());
        }
    }

    /**
     * Uses one fixed hundred-year window for every schedule, so only the definition code and the
     * crontab vary.
     */
    private ScheduleTemplate template(Long code, String crontab) {
        return new ScheduleTemplate().setProcessDefinitionCode(code).setCrontab(crontab)
                .setStartTime("2026-01-01 00:00:00").setEndTime("2126-01-01 00:00:00");
    }

    @Test
    void schedulesAreMadeAlteredFoundSwitchedAndDeleted() {
        Long code = shellAndDataX("定时");
        // With the default warning group off, a new schedule carries no warning group id.
        Schedule made = service.makeSchedule(template(code, "0 0 1 * * ? *"));
        assertThat(made.getId()).isNotNull();
        assertThat(made.getWarningGroupId()).isNull();
        // Altering takes the id of the existing schedule.
        service.alterSchedule(template(code, "0 0 2 * * ? *").setId(made.getId()));
        assertThat(service.queryScheduleByProc(code).getCrontab()).isEqualTo("0 0 2 * * ? *");
        // The same call without an id is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> service.alterSchedule(template(code, "0 0 3 * * ? *")))
                .isInstanceOf(IllegalArgumentException.class);
        // A process with no schedule yields null rather than an error.
        assertThat(service.queryScheduleByProc(shellAndDataX("没有定时"))).isNull();

        // Bringing the schedule online returns true. Deletion is refused while it is online and
        // succeeds once it is offline again.
        assertThat(service.alterSchedule(made.getId(), true)).isTrue();
        assertThat(service.queryScheduleByProc(code).getReleaseState()).isEqualTo("ONLINE");
        assertThat(service.deleteSchedule(made.getId())).isFalse();
        service.alterSchedule(made.getId(), false);
        assertThat(service.deleteSchedule(made.getId())).isTrue();
        assertThat(service.queryScheduleByProc(code)).isNull();
    }

    @Test
    void defaultWarningGroupFillsSchedulesWithoutOne() {
        // With the flag on, the service fills warning group 1 and warning type ALL into a template
        // that set neither.
        config.setUseDefaultWarningGroup(true);
        try {
            Schedule made = service.makeSchedule(template(shellAndDataX("默认告警组"), "0 0 1 * * ? *"));
            assertThat(made.getWarningGroupId()).isEqualTo(1);
            assertThat(made.getWarningType()).isEqualTo("ALL");
        } finally {
            // Reset in finally so later tests see the flag off even if an assertion fails.
            config.setUseDefaultWarningGroup(false);
        }
    }

    @Test
    void groupIdsAreLookedUpByName() {
        // Known names map to ids 2 and 5. An unknown name raises an exception carrying the
        // matching lookup-failure message.
        assertThat(service.getWarningGroupIdByName("数据平台告警组")).isEqualTo(2);
        assertThat(service.getTaskGroupIdByName("odin_task_group")).isEqualTo(5);
        assertThatThrownBy(() -> service.getWarningGroupIdByName("没有这个组")).hasMessageContaining("获取告警组ID失败");
        assertThatThrownBy(() -> service.getTaskGroupIdByName("没有这个组")).hasMessageContaining("获取任务组ID失败");
    }

    /**
     * Posts two task messages in one JSON body. The secret header is added only when a value is
     * given, so the missing-header case can be tested.
     */
    private HttpStatus callback(String secret) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (secret != null)
            headers.set("secret", secret);
        String body = "{\"msg\":[{\"taskName\":\"a\",\"taskState\":\"SUCCESS\"},{\"taskName\":\"b\",\"taskState\":\"FAILURE\"}]}";
        return http.postForEntity("/callback/dolphin", new HttpEntity<>(body, headers), String.class).getStatusCode();
    }

    @Test
    void callbacksReachEveryHandlerOnlyWithTheSecret() throws Exception {
        // A missing or wrong secret gets 401, and no handler runs.
        assertThat(callback(null)).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(callback("wrong")).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(received).isEmpty();
        // With the configured secret, both messages reach the recording handler.
        assertThat(callback("test-secret")).isEqualTo(HttpStatus.OK);
        assertThat(received).containsExactlyInAnyOrder("a", "b");

        // 未配置秘钥时一律拒绝
        CallbackInterceptor interceptor = new CallbackInterceptor();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("secret", "");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Points the handler at the real callback controller method, as a routed request would.
        HandlerMethod handler = new HandlerMethod(new CallbackController(),
                CallbackController.class.getMethod("dolphinCallback", String.class));
        assertThat(interceptor.preHandle(request, response, handler)).isFalse();
        assertThat(response.getStatus()).isEqualTo(401);
    }

    @Test
    void apiDocsDescribeTheMonitorEndpoints() {
        // The generated OpenAPI document must name the monitor tag and all three monitor paths.
        String docs = http.getForObject("/v3/api-docs", String.class);
        assertThat(docs).contains("海豚监控接口", "/odin/dolphin/monitor/process", "/odin/dolphin/monitor/task-list",
                "/odin/dolphin/monitor/task-detail");
    }
}
