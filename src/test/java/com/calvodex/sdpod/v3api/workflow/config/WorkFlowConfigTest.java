/*
 * Checks the workflow configuration loaded from a conf directory: per-module workflow and action
 * configs, how derived modules and custom modules inherit them, the classes and execution orders
 * they name, merged API validation limits, enum lookups and the enable flag. Each test first
 * reinitializes from the shipped "conf" directory, because one test reinitializes from temporary
 * directories it writes itself. Lookups return Optional, and the tests tell apart "configured"
 * (isWorkFlowConfigured) from "a config is returned" (getWorkflowConf), which can differ for the
 * same module and type. Some tests build EntityWorkFlowConfig or EntityActionConfig by hand to
 * check dispatch without loading any file.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ExternalActionReturnOperationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.FieldUpdateConfigType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType.POST_DB;

class WorkFlowConfigTest {

	/**
	 * Logger that WorkFlowConfig logs to; assertBrokenConf attaches a handler here to read the
	 * initialization failure message.
	 */
	private static final Logger CONFIG_LOGGER = Logger.getLogger(WorkFlowConfig.class.getName());

	/**
	 * Runs before every test so each one starts from the shipped conf, even after assertBrokenConf
	 * has pointed the config at a temporary directory.
	 */
	@BeforeEach
	void loadShippedConf() {
		WorkFlowConfig.initialize("conf");
	}

	/**
	 * Request's business-rules config; orElseThrow makes a test fail at once if the shipped conf
	 * stops providing it.
	 */
	private static WorkFlowConfig requestRules() {
		return WorkFlowConfig.getWorkflowConf("request", WorkFlowType.BUSINESS_RULES).orElseThrow();
	}

	@Test
	void initializeBuildsWorkflowAndActionConfigsFromShippedConf() {
		WorkFlowConfig rules = requestRules();
		assertInstanceOf(EntityWorkFlowConfig.class, rules);
		assertEquals(WorkFlowType.BUSINESS_RULES, rules.getWorkFlowType());
		// Cache keys are read from the conf, not built here; the two modules show the key for an
		// ordinary module and for the custom-module base.
		assertEquals("REQUEST_BUSINESS_RULES", rules.getInstanceCacheKey());
		assertEquals("CM_BASE_CUSTOM_TRIGGER", WorkFlowConfig.getWorkflowConf("cm_base", WorkFlowType.CUSTOM_TRIGGER).orElseThrow().getInstanceCacheKey());
		assertEquals("request", WorkFlowConfig.getEntityDefaultConf("request").orElseThrow().getModule());

		// Action configs are looked up by module and ActionType, separately from workflow configs,
		// and carry their own entity name and cache key.
		ActionConfig sla = ActionConfig.getActionConf("request", ActionType.SET_SLA).orElseThrow();
		assertInstanceOf(EntityActionConfig.class, sla);
		assertEquals(ActionType.SET_SLA, sla.getActionType());
		assertEquals("request_sla", sla.getActionEntityName());
		assertEquals("REQUEST_SET_SLA", sla.getInstanceCacheKey());
	}

	@Test
	void confErrorsLogTheFileAndRegisterNoneOfTheEntitysWorkflows(@TempDir Path confDir) throws Exception {
		// A complete entry: enabled business rules, its own conf file r.json and the config class
		// to build.
		String goodEntry = "{\"workflow_type\": \"business_rules\", \"is_workflow_enabled\": true, \"conf_file_path\": \"r.json\", "
				+ "\"workflow_config_class_name\": \"" + EntityWorkFlowConfig.class.getName() + "\"}";
		String util = "\"workflow_util_class_name\": \"" + WorkFlowRuleUtil.class.getName() + "\", ";
		// Empty utilKey, so only the missing util class name in the default conf is wrong here.
		assertBrokenConf(confDir, "", "[" + goodEntry + "]");
		assertBrokenConf(confDir, util, "[{\"workflow_type\": \"no_such_type\"}, " + goodEntry + "]");
		assertBrokenConf(confDir, util, "[{\"workflow_type\": \"custom_menu\"}, " + goodEntry + "]");
	}

	private void assertBrokenConf(Path confDir, String utilKey, String workflows) throws Exception {
		// createDirectories returns the entity_workflows path and getParent gives the workflow
		// directory, where the default conf and r.json go. The three calls share confDir;
		// createDirectories accepts an existing directory and writeString overwrites, so each case
		// sees only its own broken.json.
		Path workflowDir = Files.createDirectories(confDir.resolve("workflow/entity_workflows")).getParent();
		Files.writeString(workflowDir.resolve("workflow_default_conf.json"),
				"{" + utilKey + "\"entity_holder_class_name\": \"" + EntityDOHolder.class.getName() + "\"}");
		Files.writeString(workflowDir.resolve("r.json"), "{\"rule_entity_name\": \"r\", \"instance_cache_key\": \"R\"}");
		// extends_base_file names the default conf without its ".json" suffix; module "broken" is
		// what the lookups below ask for.
		Files.writeString(workflowDir.resolve("entity_workflows/broken.json"),
				"{\"extends_base_file\": \"workflow_default_conf\", \"module\": \"broken\", \"workflows\": " + workflows + "}");
		List<String> messages = new ArrayList<>();
		// Collects every record's message text so the assertion can search for the failure line.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Removed in finally so a throwing initialize does not leave the handler on the shared
		// logger for later tests.
		CONFIG_LOGGER.addHandler(handler);
		try {
			WorkFlowConfig.initialize(confDir.toString());
		} finally {
			CONFIG_LOGGER.removeHandler(handler);
		}
		// The message names the file, not the module.
		assertTrue(messages.contains("WorkFlow Configurations initialization failed. File : broken.json"), messages.toString());
		// Neither lookup knows the module, which shows the valid business_rules entry was not
		// registered either.
		assertFalse(WorkFlowConfig.isWorkFlowConfigured("broken", WorkFlowType.BUSINESS_RULES));
		assertTrue(WorkFlowConfig.getWorkflowConf("broken", WorkFlowType.BUSINESS_RULES).isEmpty());
	}

	@Test
	void getWorkflowConfAnswersEnabledDerivedCustomModuleAndIndependentAction() {
		// CUSTOM_MENU counts as configured for request, yet getWorkflowConf returns nothing for
		// it.
		assertTrue(WorkFlowConfig.isWorkFlowConfigured("request", WorkFlowType.CUSTOM_MENU));
		assertTrue(WorkFlowConfig.getWorkflowConf("request", WorkFlowType.CUSTOM_MENU).isEmpty());

		// service_request derives from request: it gets its own config object but keeps request's
		// cache key.
		WorkFlowConfig derived = WorkFlowConfig.getWorkflowConf("service_request", WorkFlowType.BUSINESS_RULES).orElseThrow();
		assertNotSame(requestRules(), derived);
		assertEquals("REQUEST_BUSINESS_RULES", derived.getInstanceCacheKey());

		// The custom module gets business rules but not the custom trigger, even though its base
		// cm_base has a custom trigger config.
		assertTrue(WorkFlowConfig.getWorkflowConf("cm_asset_audit", WorkFlowType.BUSINESS_RULES).isPresent());
		assertTrue(WorkFlowConfig.getWorkflowConf("cm_asset_audit", WorkFlowType.CUSTOM_TRIGGER).isEmpty());
		assertTrue(WorkFlowConfig.getWorkflowConf("cm_base", WorkFlowType.CUSTOM_TRIGGER).isPresent());

		WorkFlowConfig requestDefault = WorkFlowConfig.getEntityDefaultConf("request").orElseThrow();
		// INDEPENDENT_ACTION answers with the entity default conf itself, the same instance, and
		// does so for a derived module as well.
		assertSame(requestDefault, WorkFlowConfig.getWorkflowConf("service_request", WorkFlowType.INDEPENDENT_ACTION).orElseThrow());
		// A null type gives an empty Optional rather than an exception.
		assertTrue(WorkFlowConfig.getWorkflowConf("request", null).isEmpty());
	}

	@Test
	void defaultConfConfiguredTypesActionConfAndUtilClasses() {
		// Unlike the business-rules config, the default conf is one shared instance for request
		// and its derived module.
		assertSame(WorkFlowConfig.getEntityDefaultConf("request").orElseThrow(), WorkFlowConfig.getEntityDefaultConf("service_request").orElseThrow());
		// A custom module's default conf is cm_base's; a module with no workflow conf, such as
		// user, has none.
		assertEquals("cm_base", WorkFlowConfig.getEntityDefaultConf("cm_asset_audit").orElseThrow().getModule());
		assertTrue(WorkFlowConfig.getEntityDefaultConf("user").isEmpty());

		assertTrue(WorkFlowConfig.isWorkFlowConfigured("service_request", WorkFlowType.BUSINESS_RULES));
		// Deriving does not make every type configured: SUB_RULES stays unconfigured for
		// service_request.
		assertFalse(WorkFlowConfig.isWorkFlowConfigured("service_request", WorkFlowType.SUB_RULES));
		assertTrue(WorkFlowConfig.isWorkFlowConfigured("cm_asset_audit", WorkFlowType.BUSINESS_RULES));
		assertFalse(WorkFlowConfig.isWorkFlowConfigured("cm_asset_audit", WorkFlowType.CUSTOM_TRIGGER));
		assertFalse(WorkFlowConfig.isWorkFlowConfigured("user", WorkFlowType.BUSINESS_RULES));

		// The derived module reuses request's action config instance; TIMER has no action config
		// for request at all.
		ActionConfig sla = ActionConfig.getActionConf("service_request", ActionType.SET_SLA).orElseThrow();
		assertSame(ActionConfig.getActionConf("request", ActionType.SET_SLA).orElseThrow(), sla);
		assertEquals(ActionDispatcher.class, sla.getActionDispatcherClass(ActionType.SET_SLA, POST_DB));
		assertTrue(ActionConfig.getActionConf("request", ActionType.TIMER).isEmpty());

		// Util classes are resolved per module name; a module without a lifecycle util class gives
		// null, not an exception.
		assertEquals(WorkFlowRuleUtil.class, WorkFlowConfig.getWorkFlowRuleUtilClass("cm_base"));
		assertNull(WorkFlowConfig.getLifeCycleUtilClass("request"));
	}

	@Test
	void fieldGettersResolveTheEntitysFields() {
		WorkFlowConfig rules = requestRules();
		Entity request = Entity.getByName("request");
		// The account field belongs to the user entity, while the other fields come from the
		// request entity.
		assertSame(EntityFields.getFieldByName(request, "site"), rules.getSite_field());
		assertSame(EntityFields.getFieldByName(Entity.getByName("user"), "account"), rules.getAccount_field());
		assertSame(EntityFields.getFieldByName(request, "group"), rules.getGroup_field());
		assertSame(EntityFields.getFieldByName(request, "technician"), rules.getTechnician_field());
		assertSame(EntityFields.getFieldByName(request, "category"), rules.getCategory_field());
		assertSame(EntityFields.getFieldByName(request, "subcategory"), rules.getSubcategory_field());
		assertSame(EntityFields.getFieldByName(request, "item"), rules.getItem_field());
		assertSame(EntityFields.getFieldByName(request, "template"), rules.getTemplate_field());
		assertEquals("item", rules.getItem_field().getName());
		// The rule entity is looked up from the conf's rule_entity_name.
		assertSame(Entity.getByName("request_rule"), rules.getRuleEntity());
	}

	@Test
	void classGettersAndExecutionOrdersComeFromTheConf() throws Exception {
		WorkFlowConfig rules = requestRules();
		assertEquals(EntityDOHolder.class, rules.getEntityHolderClass());
		assertEquals(WorkFlowExecutor.class, rules.getWorkFlowExecutorClass());
		assertEquals(WorkFlow.class, rules.getWorkFlowRuleClass());
		assertEquals(WorkFlowList.class, rules.getWorkFlowListClass());
		assertEquals(WorkFlowHistory.class, rules.getWorkFlowHistoryClass());
		assertEquals(WorkFlowFactory.class, rules.getWorkFlowFactory(WorkFlowType.BUSINESS_RULES));
		assertEquals(WorkFlowEventFactory.class, rules.getWorkFlowEventFactoryClass());
		assertEquals(ActionDispatcher.class, rules.getDefaultNotificationActionClass());
		assertEquals(ActionDispatcher.class, rules.getDefaultExternalActionClass());

		// assertEquals on lists also checks order, so custom triggers must run before business
		// rules in the post list.
		assertEquals(List.of(WorkFlowType.CUSTOM_MENU), rules.getAuthWorkFlows());
		assertEquals(List.of(WorkFlowType.BUSINESS_RULES), rules.getPreWorkFlows());
		assertEquals(List.of(WorkFlowType.CUSTOM_TRIGGER, WorkFlowType.BUSINESS_RULES), rules.getPostWorkFlows());
	}

	@Test
	void workflowConfigDispatchesThroughDefaultActionsAndTheModulesActionConfig() {
		// Each default action is set to a different unrelated JDK class name so every assertion
		// shows which default field an ActionType reads.
		EntityWorkFlowConfig config = new EntityWorkFlowConfig();
		config.module = "request";
		config.default_notification_action = String.class.getName();
		config.default_field_update_action = Integer.class.getName();
		config.default_negate_action = Long.class.getName();
		config.default_webhook_action = Double.class.getName();
		config.default_external_action = Short.class.getName();
		assertEquals(String.class, config.getActionDispatcherClass(ActionType.NOTIFICATION, POST_DB));
		assertEquals(Integer.class, config.getActionDispatcherClass(ActionType.FIELD_UPDATE, POST_DB));
		assertEquals(Long.class, config.getActionDispatcherClass(ActionType.NEGATE, POST_DB));
		assertEquals(Double.class, config.getActionDispatcherClass(ActionType.WEBHOOK, POST_DB));
		// The three external kinds all share default_external_action.
		for (ActionType external : List.of(ActionType.SCRIPT, ActionType.EXECUTE_CLASS, ActionType.CUSTOM_FUNCTION)) {
			assertEquals(Short.class, config.getActionDispatcherClass(external, POST_DB));
		}
		// SET_SLA has no default field here, so its answer comes from request's action config in
		// the shipped conf; TIMER has neither and gives null.
		assertEquals(ActionDispatcher.class, config.getActionDispatcherClass(ActionType.SET_SLA, POST_DB));
		assertNull(config.getActionDispatcherClass(ActionType.TIMER, POST_DB));

		// The FIELD_UPDATE return operation reuses the field-update default; ADD_NOTE has no
		// default and gives null.
		assertEquals(Integer.class, config.getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType.FIELD_UPDATE, POST_DB));
		assertNull(config.getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType.ADD_NOTE, POST_DB));
		// The supported set holds exactly the three return operations backed by defaults set
		// above: field update, negate and notification.
		assertEquals(EnumSet.of(ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.NEGATE,
				ExternalActionReturnOperationType.NOTIFICATION), config.getSupportedExternalReturnOperations(POST_DB));
	}

	@Test
	void actionConfigAnswersForItsOwnActionTypeAndReportsEveryMissingKey() throws Exception {
		EntityActionConfig negate = new EntityActionConfig();
		// Initialised with only a dispatcher name, a NEGATE action config answers the NEGATE
		// return operation and nothing else.
		negate.initActionConfig(negate, new JSONObject().put("action_dispatcher_name", String.class.getName()), ActionType.NEGATE);
		assertEquals(String.class, negate.getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType.NEGATE, POST_DB));
		assertNull(negate.getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType.NOTIFICATION, POST_DB));
		assertEquals(EnumSet.of(ExternalActionReturnOperationType.NEGATE), negate.getSupportedExternalReturnOperations(POST_DB));
		// An action config whose type is not a return operation, such as SET_SLA, supports none.
		assertTrue(ActionConfig.getActionConf("request", ActionType.SET_SLA).orElseThrow().getSupportedExternalReturnOperations(POST_DB).isEmpty());

		EntityActionConfig empty = new EntityActionConfig();
		// Validation collects every missing key into one message instead of stopping at the first.
		WorkFlowException error = assertThrows(WorkFlowException.class, () -> empty.validateActionConfig(empty, ActionType.TIMER));
		assertTrue(error.getMessage().contains("action_entity_name") && error.getMessage().contains("action_dispatcher_name"), error.getMessage());
	}

	@Test
	void apiValidationsMergeEntityInheritedAndRuleLevelKeys() {
		// toMap yields Integer values, so they compare equal to the int literals in Map.of.
		Map<String, Object> entityLevel = WorkFlowConfig.getEntityDefaultConf("request").orElseThrow().getAPIValidationJSON().toMap();
		assertEquals(Map.of("max_rules", 100, "max_conditions", 20, "max_actions", 5), entityLevel);
		Map<String, Object> ruleLevel = requestRules().getAPIValidationJSON().toMap();
		// The rule-level JSON holds the three entity-level limits plus its own max_criteria.
		assertEquals(Map.of("max_rules", 100, "max_conditions", 20, "max_actions", 5, "max_criteria", 3), ruleLevel);
	}

	@Test
	void toJSONObjectAndToStringDescribeALoadedConfig() {
		WorkFlowConfig rules = requestRules();
		// Keys mix the conf's snake_case names with Java field names such as workFlowType, which
		// holds the enum itself rather than its name; entityConfigMap is left out.
		JSONObject json = rules.toJSONObject();
		assertEquals("request", json.getString("module"));
		assertEquals("REQUEST_BUSINESS_RULES", json.getString("instance_cache_key"));
		assertEquals(WorkFlowType.BUSINESS_RULES, json.get("workFlowType"));
		assertFalse(json.has("entityConfigMap"));
		// toString is a fixed prefix with the module, then the conf JSON.
		assertTrue(rules.toString().startsWith("Module : request. Config JSON : {"));
		assertTrue(rules.toString().contains("\"rule_entity_name\":\"request_rule\""));
	}

	@Test
	void enumLookups() {
		// String lookups take the lowercase conf names and return null for unknown input; id
		// lookups do the same for unknown ids.
		assertEquals(WorkFlowType.CUSTOM_TRIGGER, WorkFlowType.getValueForString("custom_trigger"));
		assertNull(WorkFlowType.getValueForString("no_such_type"));
		assertEquals(WorkFlowType.INDEPENDENT_ACTION, WorkFlowType.getValueForId(4));
		assertNull(WorkFlowType.getValueForId(12));
		// One API name can cover several action types, so this lookup returns a list.
		assertEquals(List.of(ActionType.SCRIPT, ActionType.EXECUTE_CLASS), ActionType.getValuesForAPIName("SCRIPT_ACTION"));
		assertEquals(ActionType.SET_SLA, ActionType.getValueForString("set_sla"));
		// The conf string can differ from the constant name: "update" maps to FIELD_UPDATE and
		// "e-mail" to E_MAIL.
		assertEquals(ExternalActionReturnOperationType.FIELD_UPDATE, ExternalActionReturnOperationType.getValueForString("update"));
		assertEquals(ExternalActionReturnOperationType.ADD_NOTE, ExternalActionReturnOperationType.getValueForString("add_note"));
		assertEquals(NotificationModeType.E_MAIL, NotificationModeType.getValueForString("e-mail"));
		assertEquals(NotificationModeType.SMS, NotificationModeType.getValueForString("sms"));
		assertEquals(List.of("append_value", "remove_value", "remove_all", "set_value"), FieldUpdateConfigType.multiSelectConfig());
		assertEquals(FieldUpdateConfigType.SET_VALUE, FieldUpdateConfigType.getValueForString("set_value"));
		assertEquals(WorkFlowConfig.CriteriaType.EMPTY_CRITERIA, WorkFlowConfig.CriteriaType.getValueForString("empty_criteria"));
		assertEquals(WorkFlowConfig.PlaceHolderUserRole.SYSTEM, WorkFlowConfig.PlaceHolderUserRole.getValueForString("system"));
		assertEquals(ActionType.SubActionType.IF_ELSE, ActionType.SubActionType.getValueForString("if_else"));
	}

	@Test
	void customTriggerFollowsItsFlagWhileTheLicenceRefusesScp() throws Exception {
		// The first two checks pin the licence state, no SCP edition and no AutomationBundle
		// module, so the result depends on is_workflow_enabled alone; a missing flag counts as
		// disabled.
		assertFalse(ServiceDeskUtil.isSCPLicense());
		assertFalse(ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"));
		assertTrue(WorkFlowConfig.checkifWorkFlowEnabled(new JSONObject("{\"workflow_type\": \"custom_trigger\", \"is_workflow_enabled\": true}")));
		assertFalse(WorkFlowConfig.checkifWorkFlowEnabled(new JSONObject("{\"workflow_type\": \"custom_trigger\"}")));
	}
}
