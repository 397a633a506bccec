package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The workflow config of an entity's rule file. Notification, field update, negate, webhook and
 * external (script, class, custom function) actions run through the configured default_*_action
 * classes; every other action type through the module's ActionConfig.
 */
public class EntityWorkFlowConfig extends WorkFlowConfig {

	@Override
	protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType)
			throws Exception {
		workflowConfig.copyFromJSON(workflowConfig, ruleConfigJSON);
		workflowConfig.workFlowType = workFlowType;
	}

	@Override
	public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
		try {
			switch (actionType) {
			case NOTIFICATION:
				return getDefaultNotificationActionClass();
			case FIELD_UPDATE:
				return getDefaultFieldUpdateActionClass();
			case NEGATE:
				return getDefaultNegateActionClass();
			case WEBHOOK:
				return defaultWebhookActionClass();
			case SCRIPT:
			case EXECUTE_CLASS:
			case CUSTOM_FUNCTION:
				return getDefaultExternalActionClass();
			default:
				return ActionConfig.getActionConf(module, actionType)
						.map(actionConfig -> actionConfig.getActionDispatcherClass(actionType, invocationType)).orElse(null);
			}
		} catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this, "Dispatcher class for " + actionType + " not found. Module : " + module + ". " + e);
			return null;
		}
	}

	/**
	 * A return operation runs through the dispatcher of the action type of the same name.
	 */
	@Override
	public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType operationType,
			WorkFlowInvocationType invocationType) {
		ActionType actionType = ActionType.getValueForString(operationType.name());
		return actionType == null ? null : getActionDispatcherClass(actionType, invocationType);
	}

	@Override
	public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
		Set<ExternalActionReturnOperationType> operations = EnumSet.noneOf(ExternalActionReturnOperationType.class);
		for (ExternalActionReturnOperationType operationType : ExternalActionReturnOperationType.values()) {
			if (getExternalActionReturnOperationDispatcherClass(operationType, invocationType) != null) {
				operations.add(operationType);
			}
		}
		return operations;
	}
}
