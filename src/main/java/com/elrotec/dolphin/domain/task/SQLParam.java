/*
 * Holds the parameters of an SQL task, each field mapped to a JSON key by fastjson2 annotations,
 * with datasource and sql marked required. Lombok generates chained setters that return this
 * instance, and equality includes the BaseParams fields.
 */
package com.elrotec.dolphin.domain.task;

import com.alibaba.fastjson2.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SQLParam extends BaseParams{

	public static final String TASK_TYPE = "SQL";

	private static final long serialVersionUID = 5495200387637601664L;

	@JSONField(name="localParams")
	private List<DolphinParam> localParams ;

	@JSONField(name="resourceList")
	private List<?> resourceList;

	@JSONField(name="type")
	private String type;

	@JSONField(name="datasource", required = true)
	private Integer datasource;

	@JSONField(name="sql", required = true)
	private String sql;

	@JSONField(name="sqlType")
	private String sqlType = "1";

	// sqlType "0" marks a query, "1" a non-query statement
	@Transient
	@JsonIgnore
	public SQLParam setIsQuery(boolean isQuery) {
		// Only sqlType changes; no separate flag is kept.
		this.sqlType = isQuery?"0":"1";
		return this;
	}

	@Deprecated(since = "->setIsQuery")
	public SQLParam setSqlType(String sqlType) {
		// Stores any string unchecked, whereas setIsQuery only ever writes "0" or "1".
		this.sqlType = sqlType;
		return this;
	}

	@JSONField(name="preStatements")
	private List<?> preStatements;

	@JSONField(name="postStatements")
	private List<?> postStatements;

	@JSONField(name="segmentSeparator")
	private String segmentSeparator = ";";

	@JSONField(name="displayRows")
	private Integer displayRows = 10;

	/**
	 * Starts all four list fields as empty lists rather than null.
	 */
	public SQLParam(){
		this.localParams = new ArrayList<>();
		this.resourceList = new ArrayList<>();
		this.preStatements = new ArrayList<>();
		this.postStatements = new ArrayList<>();
	}

}
