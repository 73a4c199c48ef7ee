/*
 * Holds the parameters of a shell task, with JSON keys set by fastjson2 annotations and chained
 * Lombok setters; rawScript is required and defaults to a one-line echo.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ShellParam extends BaseParams{

	public static final String TASK_TYPE = "SHELL";

	@JSONField(name="localParams")
	private List<DolphinParam> localParams ;

	@JSONField(name="rawScript", required = true)
	private String rawScript = "echo 1";

	@JSONField(name="resourceList")
	private List<?> resourceList ;

	/**
	 * Starts both list fields empty rather than null.
	 */
	public ShellParam() {
		this.localParams = new ArrayList<>();
		this.resourceList = new ArrayList<>();
	}
}
