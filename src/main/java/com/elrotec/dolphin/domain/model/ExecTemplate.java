/*
 * Holds the settings for starting one workflow run: the target definition code plus failure
 * handling, warnings, execution type, dependency and run modes, priority, worker group, start
 * parameters, dry-run flag and a complement date range. An instance comes either from the no-arg
 * constructor, which fills eleven of the sixteen fields with defaults, or from the builder, which
 * applies the same default helpers only to fields whose setter was never called. getMap flattens
 * the object into a string-keyed map, turning the parameter map and the date range into JSON text.
 * Lombok generates the chained getters and setters, equals, hashCode and toString for the outer
 * class and for ScheduleTime.
 */
package com.elrotec.dolphin.domain.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.elrotec.dolphin.utils.constant.ExecType;
import com.elrotec.dolphin.utils.constant.FailureStrat;
import com.elrotec.dolphin.utils.constant.RunMode;
import com.elrotec.dolphin.utils.constant.TaskComp;
import com.elrotec.dolphin.utils.constant.TaskPrio;
import com.elrotec.dolphin.utils.constant.WarningTypes;
import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.time.FastDateFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Data
@Accessors(chain = true)
public class ExecTemplate implements Serializable {
  /**
   * Marked required for fastjson2 reading; neither constructor nor builder gives it a default, so
   * it stays null until set.
   */
  @JSONField(name = "processDefinitionCode", required = true)
  Long processDefinitionCode;

  @JSONField(name = "failureStrategy")
  String failureStrategy;

  @JSONField(name = "warningType")
  String warningType;

  /**
   * The explicit null matches Java's own default; this field, like startNodeList, environmentCode
   * and expectedParallelismNumber, has no default helper.
   */
  @JSONField(name = "warningGroupId")
  Integer warningGroupId = null;

  @JSONField(name = "execType")
  String execType;

  @JSONField(name = "startNodeList")
  String startNodeList = null;

  @JSONField(name = "taskDependType")
  String taskDependType;

  @JSONField(name = "complementDependentMode")
  String complementDependentMode;

  @JSONField(name = "runMode")
  String runMode;

  @JSONField(name = "processInstancePriority")
  String processInstancePriority;

  @JSONField(name = "workerGroup")
  String workerGroup;

  @JSONField(name = "environmentCode")
  String environmentCode;

  /**
   * A value map rather than a string; getMap serialises it to JSON text before it leaves the
   * object.
   */
  @JSONField(name = "startParams")
  Map<String, Object> startParams;

  @JSONField(name = "expectedParallelismNumber")
  Integer expectedParallelismNumber = null;

  @JSONField(name = "dryRun")
  Integer dryRun;

  @JSONField(name = "scheduleTime")
  ScheduleTime scheduleTime;

  /**
   * Puts all sixteen keys on every call, including null values, which HashMap accepts, so callers
   * see a key even when its field is unset.
   */
  public Map<String, Object> getMap(){
    Map<String, Object> map = new HashMap<>();
    map.put("processDefinitionCode", processDefinitionCode);
    map.put("failureStrategy",failureStrategy);
    map.put("warningType",warningType);
    map.put("warningGroupId",warningGroupId);
    map.put("execType",execType);
    map.put("startNodeList",startNodeList);
    map.put("taskDependType",taskDependType);
    map.put("complementDependentMode",complementDependentMode);
    map.put("runMode",runMode);
    map.put("processInstancePriority",processInstancePriority);
    map.put("workerGroup",workerGroup);
    map.put("environmentCode",environmentCode);
    // With the default empty map this yields the text "{}", not a nested map.
    map.put("startParams", JSON.toJSONString(startParams));
    map.put("expectedParallelismNumber",expectedParallelismNumber);
    map.put("dryRun",dryRun);
    // With a default ScheduleTime this yields a JSON object carrying complementStartDate and
    // complementEndDate as formatted strings.
    map.put("scheduleTime",JSON.toJSONString(scheduleTime));
    return map;
  }

  // Defaults used by the no-arg constructor and by the builder for values that were not set
  private static String defaultFailureStrategy() {
    return FailureStrat.END.getValue();
  }

  private static String defaultWarningType() {
    return WarningTypes.NONE.getValue();
  }

  private static String defaultExecType() {
    return ExecType.START_PROCESS.getValue();
  }

  private static String defaultTaskDependType() {
    // A plain literal, unlike the neighbouring defaults that read from constant enums.
    return "TASK_POST";
  }

  private static String defaultComplementDependentMode() {
    return TaskComp.OFF_MODE.getValue();
  }

  private static String defaultRunMode() {
    return RunMode.RUN_MODE_SERIAL.getValue();
  }

  private static String defaultProcessInstancePriority() {
    return TaskPrio.MEDIUM.getValue();
  }

  private static String defaultWorkerGroup() {
    return "default";
  }

  private static Map<String, Object> defaultStartParams() {
    // Returns a new map on each call, so two templates built with defaults never share one mutable
    // parameter map.
    return new HashMap<>();
  }

  private static Integer defaultDryRun() {
    return 0;
  }

  private static ScheduleTime defaultScheduleTime() {
    // The range is stamped with the clock time at this call, so a builder default reflects build
    // time, not builder creation time.
    return new ScheduleTime();
  }

  public static ExecTemplateBuilder builder() {
    return new ExecTemplateBuilder();
  }

  /**
   * Each defaulted field is paired with a Set flag, so a caller who passes null explicitly keeps
   * null instead of getting the default; fields without a flag simply pass through, null if never
   * set.
   */
  public static class ExecTemplateBuilder {
    private Long processDefinitionCode;
    private boolean failureStrategySet;
    private String failureStrategyValue;
    private boolean warningTypeSet;
    private String warningTypeValue;
    private Integer warningGroupId;
    private boolean execTypeSet;
    private String execTypeValue;
    private String startNodeList;
    private boolean taskDependTypeSet;
    private String taskDependTypeValue;
    private boolean complementDependentModeSet;
    private String complementDependentModeValue;
    private boolean runModeSet;
    private String runModeValue;
    private boolean processInstancePrioritySet;
    private String processInstancePriorityValue;
    private boolean workerGroupSet;
    private String workerGroupValue;
    private String environmentCode;
    private boolean startParamsSet;
    private Map<String, Object> startParamsValue;
    private Integer expectedParallelismNumber;
    private boolean dryRunSet;
    private Integer dryRunValue;
    private boolean scheduleTimeSet;
    private ScheduleTime scheduleTimeValue;

    /**
     * Package-private; outside the package, instances come from ExecTemplate.builder().
     */
    ExecTemplateBuilder() {}

    public ExecTemplateBuilder processDefinitionCode(Long processDefinitionCode) {
      this.processDefinitionCode = processDefinitionCode;
      return this;
    }

    /**
     * Recording the flag here is what stops build from overwriting the value, even when the value
     * is null.
     */
    public ExecTemplateBuilder failureStrategy(String failureStrategy) {
      this.failureStrategyValue = failureStrategy;
      this.failureStrategySet = true;
      return this;
    }

    public ExecTemplateBuilder warningType(String warningType) {
      this.warningTypeValue = warningType;
      this.warningTypeSet = true;
      return this;
    }

    public ExecTemplateBuilder warningGroupId(Integer warningGroupId) {
      this.warningGroupId = warningGroupId;
      return this;
    }

    public ExecTemplateBuilder execType(String execType) {
      this.execTypeValue = execType;
      this.execTypeSet = true;
      return this;
    }

    public ExecTemplateBuilder startNodeList(String startNodeList) {
      this.startNodeList = startNodeList;
      return this;
    }

    public ExecTemplateBuilder taskDependType(String taskDependType) {
      this.taskDependTypeValue = taskDependType;
      this.taskDependTypeSet = true;
      return this;
    }

    public ExecTemplateBuilder complementDependentMode(String complementDependentMode) {
      this.complementDependentModeValue = complementDependentMode;
      this.complementDependentModeSet = true;
      return this;
    }

    public ExecTemplateBuilder runMode(String runMode) {
      this.runModeValue = runMode;
      this.runModeSet = true;
      return this;
    }

    public ExecTemplateBuilder processInstancePriority(String processInstancePriority) {
      this.processInstancePriorityValue = processInstancePriority;
      this.processInstancePrioritySet = true;
      return this;
    }

    public ExecTemplateBuilder workerGroup(String workerGroup) {
      this.workerGroupValue = workerGroup;
      this.workerGroupSet = true;
      return this;
    }

    public ExecTemplateBuilder environmentCode(String environmentCode) {
      this.environmentCode = environmentCode;
      return this;
    }

    public ExecTemplateBuilder startParams(Map<String, Object> startParams) {
      this.startParamsValue = startParams;
      this.startParamsSet = true;
      return this;
    }

    public ExecTemplateBuilder expectedParallelismNumber(Integer expectedParallelismNumber) {
      this.expectedParallelismNumber = expectedParallelismNumber;
      return this;
    }

    public ExecTemplateBuilder dryRun(Integer dryRun) {
      this.dryRunValue = dryRun;
      this.dryRunSet = true;
      return this;
    }

    public ExecTemplateBuilder scheduleTime(ScheduleTime scheduleTime) {
      this.scheduleTimeValue = scheduleTime;
      this.scheduleTimeSet = true;
      return this;
    }

    /**
     * Resolves each flagged field into a local, then hands all sixteen values to the all-args
     * constructor. Example: builder().processDefinitionCode(5L).workerGroup(null).build() gives
     * code 5, workerGroup null because its flag is set, and failureStrategy equal to
     * FailureStrat.END's value because its flag is not.
     */
    public ExecTemplate build() {
      // Copies to a local so build leaves the builder's own state untouched and the builder can be
      // reused.
      String failureStrategyValue = this.failureStrategyValue;
      if (!failureStrategySet) {
        failureStrategyValue = ExecTemplate.defaultFailureStrategy();
      }
      String warningTypeValue = this.warningTypeValue;
      if (!warningTypeSet) {
        warningTypeValue = ExecTemplate.defaultWarningType();
      }
      String execTypeValue = this.execTypeValue;
      if (!execTypeSet) {
        execTypeValue = ExecTemplate.defaultExecType();
      }
      String taskDependTypeValue = this.taskDependTypeValue;
      if (!taskDependTypeSet) {
        taskDependTypeValue = ExecTemplate.defaultTaskDependType();
      }
      String complementDependentModeValue = this.complementDependentModeValue;
      if (!complementDependentModeSet) {
        complementDependentModeValue = ExecTemplate.defaultComplementDependentMode();
      }
      String runModeValue = this.runModeValue;
      if (!runModeSet) {
        runModeValue = ExecTemplate.defaultRunMode();
      }
      String processInstancePriorityValue = this.processInstancePriorityValue;
      if (!processInstancePrioritySet) {
        processInstancePriorityValue = ExecTemplate.defaultProcessInstancePriority();
      }
      String workerGroupValue = this.workerGroupValue;
      if (!workerGroupSet) {
        workerGroupValue = ExecTemplate.defaultWorkerGroup();
      }
      // When set explicitly, the caller's map is stored as is, so later changes to that map show
      // up in the template.
      Map<String, Object> startParamsValue = this.startParamsValue;
      if (!startParamsSet) {
        startParamsValue = ExecTemplate.defaultStartParams();
      }
      Integer dryRunValue = this.dryRunValue;
      if (!dryRunSet) {
        dryRunValue = ExecTemplate.defaultDryRun();
      }
      // A fresh ScheduleTime is made on every build call, so two templates built from one builder
      // get separate range objects.
      ScheduleTime scheduleTimeValue = this.scheduleTimeValue;
      if (!scheduleTimeSet) {
        scheduleTimeValue = ExecTemplate.defaultScheduleTime();
      }
      return new ExecTemplate(
          processDefinitionCode,
          failureStrategyValue,
          warningTypeValue,
          warningGroupId,
          execTypeValue,
          startNodeList,
          taskDependTypeValue,
          complementDependentModeValue,
          runModeValue,
          processInstancePriorityValue,
          workerGroupValue,
          environmentCode,
          startParamsValue,
          expectedParallelismNumber,
          dryRunValue,
          scheduleTimeValue
      );
    }

    @Override
    public String toString() {
      // Prints the raw builder fields, so an unset defaulted field shows null here even though
      // build would fill it.
      return "ExecTemplate.ExecTemplateBuilder(processDefinitionCode="
          + this.processDefinitionCode
          + ", failureStrategy$value="
          + this.failureStrategyValue
          + ", warningType$value="
          + this.warningTypeValue
          + ", warningGroupId="
          + this.warningGroupId
          + ", execType$value="
          + this.execTypeValue
          + ", startNodeList="
          + this.startNodeList
          + ", taskDependType$value="
          + this.taskDependTypeValue
          + ", complementDependentMode$value="
          + this.complementDependentModeValue
          + ", runMode$value="
          + this.runModeValue
          + ", processInstancePriority$value="
          + this.processInstancePriorityValue
          + ", workerGroup$value="
          + this.workerGroupValue
          + ", environmentCode="
          + this.environmentCode
          + ", startParams$value="
          + this.startParamsValue
          + ", expectedParallelismNumber="
          + this.expectedParallelismNumber
          + ", dryRun$value="
          + this.dryRunValue
          + ", scheduleTime$value="
          + this.scheduleTimeValue
          + ")";
    }
  }

  /**
   * Serialised as a nested JSON object under scheduleTime; Lombok gives it chained setters, so
   * both dates can be set in one expression.
   */
  @Data
  @Accessors(chain = true)
  public static class ScheduleTime implements Serializable {

    /**
     * FastDateFormat instances can be shared across threads, which lets one static formatter serve
     * every ScheduleTime; it formats in the JVM's default time zone, giving 19-character text such
     * as year-month-day then hours, minutes and seconds.
     */
    private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final long serialVersionUID = -6465557420057348528L;

    /**
     * Both dates start at construction time, so a new range covers a single moment until a setter
     * changes either end.
     */
    @JSONField(name = "complementStartDate")
    public String complementStartDate = sdf.format(new Date()); // 开始日期
    @JSONField(name = "complementEndDate")
    public String complementEndDate = sdf.format(new Date()); // 结束日期

  }

  /**
   * Gives the same defaults build applies, so a template made this way and one made by an empty
   * builder match field for field except for the scheduleTime timestamps.
   */
  public ExecTemplate() {
    this.failureStrategy = defaultFailureStrategy();
    this.warningType = defaultWarningType();
    this.execType = defaultExecType();
    this.taskDependType = defaultTaskDependType();
    this.complementDependentMode = defaultComplementDependentMode();
    this.runMode = defaultRunMode();
    this.processInstancePriority = defaultProcessInstancePriority();
    this.workerGroup = defaultWorkerGroup();
    this.startParams = defaultStartParams();
    this.dryRun = defaultDryRun();
    this.scheduleTime = defaultScheduleTime();
  }

  /**
   * Assigns every argument unchanged with no defaulting; build relies on this parameter order, so
   * adding or moving a field means updating both this signature and the call in build.
   */
  public ExecTemplate(Long processDefinitionCode, String failureStrategy, String warningType, Integer warningGroupId, String execType, String startNodeList, String taskDependType, String complementDependentMode, String runMode, String processInstancePriority, String workerGroup, String environmentCode, Map<String, Object> startParams, Integer expectedParallelismNumber, Integer dryRun, ScheduleTime scheduleTime) {
    this.processDefinitionCode = processDefinitionCode;
    this.failureStrategy = failureStrategy;
    this.warningType = warningType;
    this.warningGroupId = warningGroupId;
    this.execType = execType;
    this.startNodeList = startNodeList;
    this.taskDependType = taskDependType;
    this.complementDependentMode = complementDependentMode;
    this.runMode = runMode;
    this.processInstancePriority = processInstancePriority;
    this.workerGroup = workerGroup;
    this.environmentCode = environmentCode;
    this.startParams = startParams;
    this.expectedParallelismNumber = expectedParallelismNumber;
    this.dryRun = dryRun;
    this.scheduleTime = scheduleTime;
  }
}
