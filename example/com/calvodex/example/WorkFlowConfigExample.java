/*
 * Command-line walk over the workflow configuration: args[0] is the conf folder and every later
 * argument is an entity name. For each entity it tries every WorkFlowType and every ActionType and
 * prints only what the lookups report, so an entity with nothing configured prints just its header
 * line.
 */
package com.calvodex.example;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;

import java.util.Optional;

/**
 * Loads the workflow configuration of a conf folder and prints what the lookups answer for each
 * entity named after it. Usage: WorkFlowConfigExample confDir entity...
 */
public class WorkFlowConfigExample {

	public static void main(String[] args) {
		// Initialization runs once, before any lookup; with no arguments args[0] throws
		// ArrayIndexOutOfBoundsException.
		WorkFlowConfig.initialize(args[0]);
		for (int i = 1; i < args.length; i++) {
			String entity = args[i];
			System.out.println("== " + entity);
			for (WorkFlowType type : WorkFlowType.values()) {
				if (!WorkFlowConfig.isWorkFlowConfigured(entity, type)) {
					continue;
				}
				Optional<WorkFlowConfig> conf = WorkFlowConfig.getWorkflowConf(entity, type);
				// "enabled" shows whether getWorkflowConf returned a config; the details follow
				// only then.
				System.out.println(type + ": enabled=" + conf.isPresent() + conf.map(c -> ", rule entity=" + c.getRuleEntity()
						+ ", cache key=" + c.getInstanceCacheKey() + ", site field=" + c.getSite_field()).orElse(""));
			}
			for (ActionType type : ActionType.values()) {
				// The dispatcher is asked for the POST_DB invocation only.
				ActionConfig.getActionConf(entity, type).ifPresent(action -> System.out.println("action " + type + ": entity="
						+ action.getActionEntityName() + ", dispatcher=" + action.getActionDispatcherClass(type, WorkFlowInvocationType.POST_DB)));
			}
		}
	}
}
