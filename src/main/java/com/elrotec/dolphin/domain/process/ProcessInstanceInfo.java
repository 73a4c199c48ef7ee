/*
 * Workflow instance as the platform reports it, with its state kept as a string. isFinished maps
 * that string through StateTypeEnum.stateForValue and checks it against a fixed set of end states.
 * PAUSE and STOP count as finished, just like success, forced success, failure and kill.
 */
package com.elrotec.dolphin.domain.process;

import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.utils.constant.StateTypeEnum;
import lombok.Data;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import static com.elrotec.dolphin.utils.constant.StateTypeEnum.*;

/**
 * 工作流实例
 */
@Data
public class ProcessInstanceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 已结束（不再运行）的实例状态
     */
    private static final Set<StateTypeEnum> FINISHED = EnumSet.of(SUCCESS, FORCED_SUCCESS, FAILURE, KILL, PAUSE, STOP);

    @JSONField(name = "id")
    private Long id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "state")
    private String state;

    @JSONField(name = "processDefinitionCode")
    private Long processDefinitionCode;

    @JSONField(name = "startTime")
    private String startTime;

    @JSONField(name = "endTime")
    private String endTime;

    /**
     * Whatever stateForValue returns for an unknown value, any result outside FINISHED reads as
     * not finished.
     */
    public boolean isFinished() {
        return FINISHED.contains(StateTypeEnum.stateForValue(state));
    }

    public boolean notFinished() {
        return !isFinished();
    }
}
