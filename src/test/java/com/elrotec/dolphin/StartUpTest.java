package com.elrotec.dolphin;

import com.elrotec.dolphin.config.OdinDolphinConfig;
import com.elrotec.dolphin.service.impl.DolphinServiceImpl;
import org.junit.jupiter.api.Test;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.web.client.HttpClientErrorException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** J1 启动、J2 内部数据源 */
class StartUpTest extends StandInTestBase {

    @Autowired
    DolphinServiceImpl impl;

    @Test
    void startUpLoadsDataSourcesGroupsAndSystemProcesses() {
        assertThat(config.getWarningGroupId()).isEqualTo(1);
        assertThat(config.getTaskGroupId()).isEqualTo(5);
        assertThat(service.loadSysProcByName("odin_sys_删除工作流")).isNotNull();
        assertThat(OdinDolphinConfig.getInternalDataSources()).containsKeys("odin_dolphin", "odin_portal", "odin_data");
    }

    @Test
    void dataSourceIsFoundByNameIgnoringCase() {
        // Matching "ODIN_DATA" shows the lookup ignores case; an unknown name throws instead of
        // returning null.
        assertThat(OdinDolphinConfig.dataSourceIdForName("ODIN_DATA").getId()).isEqualTo(3);
        assertThatThrownBy(() -> OdinDolphinConfig.dataSourceIdForName("nope"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void groupIdsSetInConfigWinOverNames() {
        // The config bean belongs to the cached, shared Spring context, so the finally block
        // restores 1 and 5. Without that, later tests would see 42 and 43.
        config.setWarningGroupId(42);
        config.setTaskGroupId(43);
        try {
            // Calling init directly reruns the start-up resolution with the ids already set.
            impl.init();
            assertThat(config.getWarningGroupId()).isEqualTo(42);
            assertThat(config.getTaskGroupId()).isEqualTo(43);
        } finally {
            config.setWarningGroupId(1);
            config.setTaskGroupId(5);
        }
    }

    @Test
    void startUpIsRefusedWithoutProjectCodeOrWithAWrongToken() {
        // Each call boots a separate non-web application, and the failure shows up as the root
        // cause of the start-up exception.
        assertThatThrownBy(() -> start("--odin.dolphin.project-code="))
                .hasRootCauseInstanceOf(InvalidPropertyException.class);
        assertThatThrownBy(() -> start("--odin.dolphin.token=wrong"))
                .hasRootCauseInstanceOf(HttpClientErrorException.Unauthorized.class);
    }

    private static void start(String arg) {
        new SpringApplicationBuilder(DolphinApplication.class).web(WebApplicationType.NONE)
                .run("--odin.dolphin.dolphin-addr=" + standInAddr(), "--odin.dolphin.token=" + TOKEN, arg).close();
    }
}
