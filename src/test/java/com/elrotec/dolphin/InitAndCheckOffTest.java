/*
 * Runs the shared test setup with the init-and-check property switched off. It checks that no
 * warning group id gets loaded and that a two-task process still round-trips.
 */
package com.elrotec.dolphin;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/** 关闭 init-and-check 时，表单请求仍以表单格式发送（本类在自己的 JVM 中运行） */
@TestPropertySource(properties = "odin.dolphin.init-and-check=false")
class InitAndCheckOffTest extends StandInTestBase {

    @Test
    void formRequestsWorkWithInitAndCheckOff() {
        // With the check skipped, the config keeps a null warning group id.
        assertThat(config.getWarningGroupId()).isNull();
        assertThat(service.queryProcess(shellAndDataX("init off")).getTaskDefinitionList()).hasSize(2);
    }
}
