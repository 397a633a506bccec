/*
 * Action-file config for one action type of an entity. initActionConfig fills the fields from JSON
 * and records the action type, and validateActionConfig then requires both an action entity name
 * and a dispatcher name. The two return-operation methods tie return operations to that single
 * action type by enum name.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The config of one action type of an entity, read from its action file.
 */
public class EntityActionConfig extends WorkFlowConfig.ActionConfig {

	@Override
	protected void initActionConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, ActionType actionType) throws Exception {
		// The config passed in is cast to ActionConfig on the next line, so it must be one, or a
		// ClassCastException follows.
		workflowConfig.copyFromJSON(workflowConfig, ruleConfigJSON);
		((ActionConfig) workflowConfig).actionType = actionType;
	}

	@Override
	protected void validateActionConfig(WorkFlowConfig workflowConfig, ActionType actionType) throws Exception {
		ActionConfig actionConfig = (ActionConfig) workflowConfig;
		// Both checks run before any throw, so one exception lists every missing name; with
		// neither set, the message holds both sentences.
		StringBuilder errorMessage = new StringBuilder();
		if (actionConfig.action_entity_name == null || actionConfig.action_entity_name.isEmpty()) {
			errorMessage.append("action_entity_name is not configured in action conf. ActionType : ").append(actionType).append(". ");
		}
		if (actionConfig.action_dispatcher_name == null || actionConfig.action_dispatcher_name.isEmpty()) {
			errorMessage.append("action_dispatcher_name is not configured in action conf. ActionType : ").append(actionType).append(". ");
		}
		if (errorMessage.length() > 0) {
			throw new WorkFlowException(errorMessage.toString());
		}
	}

	/**
	 * Only the return operation of this config's own action type has a dispatcher here.
	 */
	@Override
	public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType operationType,
			WorkFlowInvocationType invocationType) {
		// Matched by enum name: only the operation type named like this config's action type gets
		// the dispatcher for the given invocation, and any other gets null.
		return operationType.name().equals(actionType.name()) ? getActionDispatcherClass(actionType, invocationType) : null;
	}

	@Override
	public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
		// When no operation type matches the action type's name, the set is empty; otherwise it
		// holds just that one type.
		ExternalActionReturnOperationType operationType = ExternalActionReturnOperationType.getValueForString(actionType.name());
		return operationType == null ? EnumSet.noneOf(ExternalActionReturnOperationType.class) : EnumSet.of(operationType);
	}
}
