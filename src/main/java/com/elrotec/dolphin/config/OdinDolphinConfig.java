/*
 * Binds the odin.dolphin properties (scheduler API address, token, project codes and warning/task
 * group settings) and refuses startup when no project code is set. It also provides the
 * RestTemplate used to call the scheduler, whose interceptor copies the current token into a Token
 * header on each outgoing request. A static map shared by all instances holds internal data
 * sources by name; it is replaced through its static setter and searched case-insensitively by
 * name.
 */
package com.elrotec.dolphin.config;

import com.elrotec.dolphin.domain.InternalDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * 调度系统配置
 */
@Configuration
@ConfigurationProperties(prefix = OdinDolphinConfig.ODIN_DOLPHIN_PREFIX)
public class OdinDolphinConfig {

    /**
     * Spring Boot binds keys under this prefix through the setters below, so
     * odin.dolphin.project-code lands in projectCode; a key absent from configuration leaves the
     * field at its initial value.
     */
    public static final String ODIN_DOLPHIN_PREFIX = "odin.dolphin";

    /**
     * 接口令牌
     */
    private String token = "DOLPHIN_TOKEN_PLACEHOLDER";

    /**
     * 调度系统访问地址，该地址应该指向调度系统的API接口。格式：{schema}://{host}:{port}{api path}
     */
    private String dolphinAddr = "http://dolphin-api:12345/dolphinscheduler";

    /**
     * 系统项目编码。
     */
    private Long sysProjectCode = 1L;

    /**
     * 项目编码。不可为空。
     */
    private Long projectCode;

    /**
     * 是否需要在启动时对内部数据源进行检查与创建。
     */
    private Boolean initAndCheck = true;

    /**
     * 默认使用自动创建的警告组作为工作流警告组。
     */
    private Boolean useDefaultWarningGroup = false;

    /**
     * 默认使用自动创建的任务组作为工作流任务组。
     */
    private Boolean useDefaultTaskGroup = false;

    /**
     * 警告组名称。该组用于工作流警告。
     */
    private String warningGroupName;
    /**
     * 警告组ID。
     */
    private Integer warningGroupId;

    /**
     * 任务组名称。该组用于工作流任务。
     */
    private String taskGroupName;
    /**
     * 任务组ID。
     */
    private Integer taskGroupId;

    /**
     * 按名称索引的 {@link InternalDataSource}。
     */
    private static Map<String, InternalDataSource> internalDataSources = new HashMap<>();

    /**
     * 通过名称（忽略大小写）获取内部数据源，不存在时抛出IllegalArgumentException
     */
    public static InternalDataSource dataSourceIdForName(String name) {
        // Linear scan rather than a map lookup, because keys are matched ignoring case; if two
        // keys differ only in case, whichever the HashMap iterates first is returned.
        for (Map.Entry<String, InternalDataSource> entry : internalDataSources.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        // Reached on an empty map, on an unknown name and on a null name, since
        // equalsIgnoreCase(null) is false for every key.
        throw new IllegalArgumentException("指定的内部数据源不存在或调度平台数据加载失败: " + name);
    }

    /**
     * Every request sent through this RestTemplate carries the Token header.
     * additionalInterceptors keeps any interceptors already configured on the builder and appends
     * this one. URLs are sent as built: DolphinConstants has already encoded each query value.
     */
    @Bean
    public RestTemplate dolphinRestTemplate(@Autowired RestTemplateBuilder builder) {
        // RestTemplateBuilder returns a new builder from each call, so the injected shared builder
        // keeps its settings and only this RestTemplate gets the custom URI handler and
        // interceptor.
        DefaultUriBuilderFactory uriFactory = new DefaultUriBuilderFactory();
        uriFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.NONE);
        return builder
                .uriTemplateHandler(uriFactory)
                .additionalInterceptors(new TokenInterceptor())
                .build();
    }

    /**
     * Runs after property binding, so a configuration without odin.dolphin.project-code fails
     * context startup here instead of at the first scheduler call.
     */
    @PostConstruct
    public void init() {
        if (projectCode == null) {
            throw new InvalidPropertyException(getClass(), "projectCode", "不可为空");
        }
    }

    /**
     * Non-static inner class, so it reads the enclosing token field on every request; a later
     * setToken call affects all following requests.
     */
    private class TokenInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            // set replaces any Token header already present instead of adding a second value.
            request.getHeaders().set("Token", token);
            return execution.execute(request, body);
        }
    }

    /**
     * The Boolean getters use the get prefix and return wrappers, so callers that unbox them must
     * handle null when a property is bound to an empty value.
     */
    public String getToken() {
        return token;
    }

    public String getDolphinAddr() {
        return dolphinAddr;
    }

    public Long getSysProjectCode() {
        return sysProjectCode;
    }

    public Long getProjectCode() {
        return projectCode;
    }

    public Boolean getInitAndCheck() {
        return initAndCheck;
    }

    public Boolean getUseDefaultWarningGroup() {
        return useDefaultWarningGroup;
    }

    public Boolean getUseDefaultTaskGroup() {
        return useDefaultTaskGroup;
    }

    public String getWarningGroupName() {
        return warningGroupName;
    }

    public Integer getWarningGroupId() {
        return warningGroupId;
    }

    public String getTaskGroupName() {
        return taskGroupName;
    }

    public Integer getTaskGroupId() {
        return taskGroupId;
    }

    /**
     * Called by configuration binding at startup; callers that use them afterwards change the
     * values that the token interceptor and other readers of this bean see.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setDolphinAddr(String dolphinAddr) {
        this.dolphinAddr = dolphinAddr;
    }

    public void setSysProjectCode(Long sysProjectCode) {
        this.sysProjectCode = sysProjectCode;
    }

    public void setProjectCode(Long projectCode) {
        this.projectCode = projectCode;
    }

    public void setInitAndCheck(Boolean initAndCheck) {
        this.initAndCheck = initAndCheck;
    }

    public void setUseDefaultWarningGroup(Boolean useDefaultWarningGroup) {
        this.useDefaultWarningGroup = useDefaultWarningGroup;
    }

    public void setUseDefaultTaskGroup(Boolean useDefaultTaskGroup) {
        this.useDefaultTaskGroup = useDefaultTaskGroup;
    }

    public void setWarningGroupName(String warningGroupName) {
        this.warningGroupName = warningGroupName;
    }

    public void setWarningGroupId(Integer warningGroupId) {
        this.warningGroupId = warningGroupId;
    }

    public void setTaskGroupName(String taskGroupName) {
        this.taskGroupName = taskGroupName;
    }

    public void setTaskGroupId(Integer taskGroupId) {
        this.taskGroupId = taskGroupId;
    }

    /**
     * Compares all eleven instance fields with null-aware equality; the static data source map is
     * not part of equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OdinDolphinConfig)) return false;
        final OdinDolphinConfig other = (OdinDolphinConfig) o;
        // canEqual lets a subclass that overrides it refuse equality from both sides, keeping
        // equals symmetric when one object is a subclass instance.
        if (!other.canEqual(this)) return false;
        final Object this$sysProjectCode = this.getSysProjectCode();
        final Object other$sysProjectCode = other.getSysProjectCode();
        if (this$sysProjectCode == null ? other$sysProjectCode != null : !this$sysProjectCode.equals(other$sysProjectCode))
            return false;
        final Object this$projectCode = this.getProjectCode();
        final Object other$projectCode = other.getProjectCode();
        if (this$projectCode == null ? other$projectCode != null : !this$projectCode.equals(other$projectCode))
            return false;
        final Object this$initAndCheck = this.getInitAndCheck();
        final Object other$initAndCheck = other.getInitAndCheck();
        if (this$initAndCheck == null ? other$initAndCheck != null : !this$initAndCheck.equals(other$initAndCheck))
            return false;
        final Object this$useDefaultWarningGroup = this.getUseDefaultWarningGroup();
        final Object other$useDefaultWarningGroup = other.getUseDefaultWarningGroup();
        if (this$useDefaultWarningGroup == null ? other$useDefaultWarningGroup != null : !this$useDefaultWarningGroup.equals(other$useDefaultWarningGroup))
            return false;
        final Object this$useDefaultTaskGroup = this.getUseDefaultTaskGroup();
        final Object other$useDefaultTaskGroup = other.getUseDefaultTaskGroup();
        if (this$useDefaultTaskGroup == null ? other$useDefaultTaskGroup != null : !this$useDefaultTaskGroup.equals(other$useDefaultTaskGroup))
            return false;
        final Object this$warningGroupId = this.getWarningGroupId();
        final Object other$warningGroupId = other.getWarningGroupId();
        if (this$warningGroupId == null ? other$warningGroupId != null : !this$warningGroupId.equals(other$warningGroupId))
            return false;
        final Object this$taskGroupId = this.getTaskGroupId();
        final Object other$taskGroupId = other.getTaskGroupId();
        if (this$taskGroupId == null ? other$taskGroupId != null : !this$taskGroupId.equals(other$taskGroupId))
            return false;
        final Object this$token = this.getToken();
        final Object other$token = other.getToken();
        if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
        final Object this$dolphinAddr = this.getDolphinAddr();
        final Object other$dolphinAddr = other.getDolphinAddr();
        if (this$dolphinAddr == null ? other$dolphinAddr != null : !this$dolphinAddr.equals(other$dolphinAddr))
            return false;
        final Object this$warningGroupName = this.getWarningGroupName();
        final Object other$warningGroupName = other.getWarningGroupName();
        if (this$warningGroupName == null ? other$warningGroupName != null : !this$warningGroupName.equals(other$warningGroupName))
            return false;
        final Object this$taskGroupName = this.getTaskGroupName();
        final Object other$taskGroupName = other.getTaskGroupName();
        if (this$taskGroupName == null ? other$taskGroupName != null : !this$taskGroupName.equals(other$taskGroupName))
            return false;
        return true;
    }

    /**
     * Subclasses that add state should override this alongside equals so a base instance never
     * equals a subclass instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OdinDolphinConfig;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 plus its hash, with 43 standing for null, and int
        // overflow wraps silently; for example sysProjectCode 1 gives 1 * 59 + 1 = 60, then a null
        // projectCode gives 60 * 59 + 43 = 3583.
        final int PRIME = 59;
        int result = 1;
        final Object $sysProjectCode = this.getSysProjectCode();
        result = result * PRIME + ($sysProjectCode == null ? 43 : $sysProjectCode.hashCode());
        final Object $projectCode = this.getProjectCode();
        result = result * PRIME + ($projectCode == null ? 43 : $projectCode.hashCode());
        final Object $initAndCheck = this.getInitAndCheck();
        result = result * PRIME + ($initAndCheck == null ? 43 : $initAndCheck.hashCode());
        final Object $useDefaultWarningGroup = this.getUseDefaultWarningGroup();
        result = result * PRIME + ($useDefaultWarningGroup == null ? 43 : $useDefaultWarningGroup.hashCode());
        final Object $useDefaultTaskGroup = this.getUseDefaultTaskGroup();
        result = result * PRIME + ($useDefaultTaskGroup == null ? 43 : $useDefaultTaskGroup.hashCode());
        final Object $warningGroupId = this.getWarningGroupId();
        result = result * PRIME + ($warningGroupId == null ? 43 : $warningGroupId.hashCode());
        final Object $taskGroupId = this.getTaskGroupId();
        result = result * PRIME + ($taskGroupId == null ? 43 : $taskGroupId.hashCode());
        final Object $token = this.getToken();
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final Object $dolphinAddr = this.getDolphinAddr();
        result = result * PRIME + ($dolphinAddr == null ? 43 : $dolphinAddr.hashCode());
        final Object $warningGroupName = this.getWarningGroupName();
        result = result * PRIME + ($warningGroupName == null ? 43 : $warningGroupName.hashCode());
        final Object $taskGroupName = this.getTaskGroupName();
        result = result * PRIME + ($taskGroupName == null ? 43 : $taskGroupName.hashCode());
        return result;
    }

    /**
     * Lists every instance field, the token value included, but not the static data source map.
     */
    @Override
    public String toString() {
        return "OdinDolphinConfig(token=" + this.getToken() + ", dolphinAddr=" + this.getDolphinAddr() + ", sysProjectCode=" + this.getSysProjectCode() + ", projectCode=" + this.getProjectCode() + ", initAndCheck=" + this.getInitAndCheck() + ", useDefaultWarningGroup=" + this.getUseDefaultWarningGroup() + ", useDefaultTaskGroup=" + this.getUseDefaultTaskGroup() + ", warningGroupName=" + this.getWarningGroupName() + ", warningGroupId=" + this.getWarningGroupId() + ", taskGroupName=" + this.getTaskGroupName() + ", taskGroupId=" + this.getTaskGroupId() + ")";
    }

    /**
     * Returns the live shared map itself, so changes made through the result are seen by
     * dataSourceIdForName and by every instance.
     */
    public static Map<String, InternalDataSource> getInternalDataSources() {
        return internalDataSources;
    }

    /**
     * Swaps the whole shared map for the given one rather than merging into it; lookups made
     * before the swap used the old contents.
     */
    public static void setInternalDataSources(Map<String, InternalDataSource> internalDataSources) {
        OdinDolphinConfig.internalDataSources = internalDataSources;
    }
}
