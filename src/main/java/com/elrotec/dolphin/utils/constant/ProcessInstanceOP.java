/*
 * Operations on a process instance; each getValue string equals the constant name and can be
 * passed as the executeType String to the DolphinConstants instance helpers.
 */
package com.elrotec.dolphin.utils.constant;

public enum ProcessInstanceOP {
    STOP("STOP"),  //停止
    RECOVER_SUSPENDED_PROCESS("RECOVER_SUSPENDED_PROCESS"),//恢复
    REPEAT_RUNNING("REPEAT_RUNNING"), //重试
    PAUSE("PAUSE"), //暂停
    START_FAILURE_TASK_PROCESS("START_FAILURE_TASK_PROCESS");  //从失败节点开始执行

    final String value;

    ProcessInstanceOP(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
