/*
 * Loads the workflow configuration from JSON files under a "workflow" directory, builds one
 * configuration object per entity and one per entity and workflow type or action type, and keeps
 * them in static concurrent maps for runtime lookups. initialize resets every map and loads each
 * file in "entity_workflows" through loadEntityWorkflow. That method clones either a base file's
 * config or the default config, then overlays the file's keys onto fields of the same name by
 * reflection. initializeEntityWorkFlows then builds each entry of the file's "workflows" array by
 * layering a base file, the entity config and the rule file in that order. Every config is cached
 * by canonical file path in confFileMap, and the getters resolve class names to Class objects
 * lazily on first use.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This base class has the basic attributes of workflow configurations and provides the framework to intiailse and execute from any entity
 *
 *
 */
public abstract class WorkFlowConfig implements Cloneable {

	/**
	 * Phase of a request in which a workflow or action dispatcher runs; passed to the dispatcher
	 * lookups below.
	 */
	public enum WorkFlowInvocationType {
		AUTHORIZATION, PRE_DB, POST_DB
	}

	/**
	 * WorkFlow types supported in ITS
	 */
	public enum WorkFlowType {

		/**
		 * Every constant uses the (name, id) constructor, so isEntitySpecificWorkFlow keeps its
		 * false default for all eleven types and the ids 1 to 11 are unique keys for
		 * getValueForId.
		 */
		BUSINESS_RULES("Business Rules", 1),
		CUSTOM_TRIGGER("Custom Trigger", 2),
		CUSTOM_MENU("Custom Menu", 3),
		INDEPENDENT_ACTION("Independent action", 4),
		LIFE_CYCLE("Life Cycle", 5),
		SUB_RULES("Sub Rules", 6),
		SIMPLE_TIMERS("Simple Timers", 7),
		PRE_RULES("Pre rules", 8),
		POST_RULES("Post rules", 9),
		TIMER_STAGE_PRE_RULES("Timer stage pre rules", 10),
		TIMER_STAGE_POST_RULES("Timer stage post rules", 11);

		/**
		 * Not final and package-visible, so code in this package can change it at run time.
		 */
		boolean isEntitySpecificWorkFlow = false;
		final String name;
		int workFlowTypeId;
		/**
		 * Built once in the static block, which runs after all constants exist; unmodifiable, so
		 * lookups by id need no locking.
		 */
		private static final Map<Integer, WorkFlowType> WORKFLOWTYPE_ID_MAP;
		static {
			// If two constants shared an id, the later one would replace the earlier one here.
			Map<Integer, WorkFlowType> tempMap = new HashMap<>();
			for (WorkFlowType type : values()) {
				tempMap.put(type.workFlowTypeId, type);
			}
			WORKFLOWTYPE_ID_MAP = Collections.unmodifiableMap(tempMap);
		}

		/**
		 * Leaves workFlowTypeId at 0, and no constant has that id, so getValueForId(0) returns
		 * null.
		 */
		WorkFlowType(String name) {
			this.name = name;
		}

		WorkFlowType(String name, boolean entitySpecificWorkFlow) {
			this.name = name;
			this.isEntitySpecificWorkFlow = entitySpecificWorkFlow;
		}
		
		WorkFlowType(String name, int workFlowTypeId) {
			this.name = name;
			this.workFlowTypeId = workFlowTypeId;
		}

		public boolean isEntitySpecificWorkFlow() {
			return isEntitySpecificWorkFlow;
		}

		public String getWorkFlowName() {
			return name;
		}
		
		public int getWorkFlowTypeId() {
			return workFlowTypeId;
		}

		/**
		 * Matches the constant name in any case, e.g. "custom_trigger" becomes CUSTOM_TRIGGER; an
		 * unknown name or null prints a stack trace and returns null.
		 */
		public static WorkFlowType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Returns null for an id that no constant carries, e.g. 0 or 12.
		 */
		public static WorkFlowType getValueForId(int id) {
			
			return WORKFLOWTYPE_ID_MAP.get(id);
		}
	}

	/**
	 * List of the script action types supported in ITS rule configurations
	 */
	public enum ActionType {
		/**
		 * actionAPIName is the key a rule configuration uses for the action, and the one-argument
		 * constructor gives each such action the sub type list [ACTION].
		 */
		NEGATE("negate_action"), 
		SCRIPT("script_action"), 
		/**
		 * Shares "script_action" with SCRIPT, so getValuesForAPIName("script_action") returns
		 * [SCRIPT, EXECUTE_CLASS] in declaration order.
		 */
		EXECUTE_CLASS("script_action"), 
		FIELD_UPDATE("field_update"), 
		NOTIFICATION("notification_action"),
		WEBHOOK("webhook"),
		CUSTOM_FUNCTION("custom_function"), 
		/**
		 * The static helper is called while the constant is built; it reads no static field of the
		 * enum, so it works before the enum finishes initializing.
		 */
		SUB_RULES("sub_rules", subTypeListForSubRules()), 
		INTERNAL_API_CALL_ACTION("internal_api_call_action"),
		RULE("rule_action"),
		RULE_LIST("rule_list_action"),
		SET_SLA("set_sla"),
		TIMER("timer");

		final String actionAPIName;
		/**
		 * Each constant owns a mutable list, and getAllowedSubActionTypes hands out that same
		 * list, so a caller that changes it changes the constant for the whole JVM.
		 */
		protected final ArrayList<SubActionType> subActionTypeList;

		/**
		 * Different rule actions supported under the 'Sub Rule' action type
		 */
		public enum SubActionType {
			CONDITIONAL_ACTION, IF_ELSE, IF_IF, ACTION;

			/**
			 * Unknown names and null return null without logging, unlike
			 * WorkFlowType.getValueForString.
			 */
			public static SubActionType getValueForString(String type) {
				try {
					return valueOf(type.toUpperCase());
				} catch (Exception e) {
				}
				return null;
			}

		}

		public String getActionAPIName() {
			return actionAPIName;
		}

		public ArrayList<SubActionType> getAllowedSubActionTypes() {
			return subActionTypeList;
		}

		/**
		 * Default constructor for plain actions: the only allowed sub action type is ACTION.
		 */
		ActionType(String actionAPIKey) {
			this.actionAPIName = actionAPIKey;
			this.subActionTypeList = new ArrayList<>();
			this.subActionTypeList.add(SubActionType.ACTION);
		}

		ActionType(String actionAPIKey, SubActionType subType) {
			this.actionAPIName = actionAPIKey;
			this.subActionTypeList = new ArrayList<>();
			this.subActionTypeList.add(subType);
		}

		/**
		 * Keeps the given list itself, so SUB_RULES allows IF_IF, IF_ELSE and CONDITIONAL_ACTION
		 * but not ACTION.
		 */
		ActionType(String actionAPIKey, ArrayList<SubActionType> subTypeList) {
			this.actionAPIName = actionAPIKey;
			this.subActionTypeList = subTypeList;
		}

		/**
		 * Unknown names and null return null without logging.
		 */
		public static ActionType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Compares API names ignoring case and keeps declaration order; a null or unmatched name
		 * gives an empty list, never null.
		 */
		public static ArrayList<ActionType> getValuesForAPIName(String apiName) {
			ArrayList<ActionType> actionList = new ArrayList<>();
			for (ActionType type : values()) {
				if(type.getActionAPIName().equalsIgnoreCase(apiName)) {
					actionList.add(type);
				}
			}
			return actionList;
		}

		/**
		 * Builds a new list on each call, in the order IF_IF, IF_ELSE, CONDITIONAL_ACTION.
		 */
		private static ArrayList<SubActionType> subTypeListForSubRules() {
			ArrayList<SubActionType> subActionTypes = new ArrayList<>();
			subActionTypes.add(SubActionType.IF_IF);
			subActionTypes.add(SubActionType.IF_ELSE);
			subActionTypes.add(SubActionType.CONDITIONAL_ACTION);
			return subActionTypes;
		}

		/**
		 * Builds a new list on each call; CUSTOM_FUNCTION is its only entry.
		 */
		public static ArrayList<ActionType> getAssociationTypeActions() {
			ArrayList<ActionType> associationList = new ArrayList<>();
			associationList.add(CUSTOM_FUNCTION);
			return associationList;
		}
	}

	/**
	 * List of the field update types supported in field update action of rule
	 * configurations
	 */
	public static enum FieldUpdateConfigType {
		/**
		 * updateConfigValue is the lowercase key used in field update configurations.
		 */
		APPEND_VALUE("append_value"), 
		REMOVE_VALUE("remove_value"), 
		REMOVE_ALL("remove_all"), 
		SET_VALUE("set_value");

		final String updateConfigValue;

		FieldUpdateConfigType(String updateConfigValue) {
			this.updateConfigValue = updateConfigValue;
		}

		public String getUpdateConfigValue() {
			return updateConfigValue;
		}
		
		public static FieldUpdateConfigType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
			}
			return null;
		}
		
		/**
		 * Returns all four config values in declaration order, as a new list on each call.
		 */
		public static ArrayList<String> multiSelectConfig(){
			ArrayList<String> configValues = new ArrayList<>();
			configValues.add(FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue());
			configValues.add(FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue());
			return configValues;
		}
	}

	/**
	 * All the external return opernations available should be added here
	 */
	public static enum ExternalActionReturnOperationType {

		/**
		 * Only FIELD_UPDATE has an alias, so "UPDATE" in any case resolves to it through the
		 * fallback in getValueForString.
		 */
		FIELD_UPDATE("UPDATE"), NEGATE, ADD_NOTE, ADD_APPROVAL, SET_APPROVAL, ADD_APPROVAL_STAGE, SET_APPROVAL_STAGE,
		ADD_APPROVAL_LEVEL, SET_APPROVAL_LEVEL, NOTIFICATION;

		/**
		 * null for constants built with the no-argument constructor; hasAlias tests exactly this.
		 */
		protected String alias = null;

		ExternalActionReturnOperationType() {
		}

		ExternalActionReturnOperationType(String alias) {
			this.alias = alias;
		}

		/**
		 * Tries the constant name first and the alias only after an IllegalArgumentException, e.g.
		 * "update" fails valueOf as "UPDATE" and then matches FIELD_UPDATE by alias; only that
		 * exception is caught, so a null argument throws NullPointerException to the caller.
		 */
		public static ExternalActionReturnOperationType getValueForString(String type) {
			ExternalActionReturnOperationType externalActionReturnOperationType = null;
			try {
				externalActionReturnOperationType = valueOf(type.toUpperCase());
			} catch (IllegalArgumentException iae) {
				// Unmatched names leave the result null; null aliases never match, since
				// equalsIgnoreCase(null) is false.
				ExternalActionReturnOperationType[] externalActionReturnOperationTypesArr = values();
				for (int i = 0; i < externalActionReturnOperationTypesArr.length; i++) {
					if (type.equalsIgnoreCase(externalActionReturnOperationTypesArr[i].alias)) {
						externalActionReturnOperationType = externalActionReturnOperationTypesArr[i];
						break;
					}
				}
			}
			return externalActionReturnOperationType;
		}

		public boolean hasAlias() {
			return this.alias != null;
		}

		public String getAlias() {
			return this.alias;
		}

	}

	/**
	 * Criteria types available for rule configurations
	 */
	public enum CriteriaType {
		/**
		 * Unknown names and null return null without logging.
		 */
		FIELD_CRITERIA, MANDATORY_FIELDS_CRITERIA, PLACEHOLDER_USER_ROLE_CRITERIA,ORG_ROLE_CRITERIA, USER_ROLE_CRITERIA, CRITERIA_CUSTOM_FUNCTION, ALLOWED_TEMPLATES, EMPTY_CRITERIA;

		public static CriteriaType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * PlaceHolderUserRole for which is allowed to run the rule should be used
	 * in the criteria of rule configuration
	 */
	public enum PlaceHolderUserRole {
		/**
		 * Unknown names and null return null without logging.
		 */
		GROUP_MEMBERS, TICKET_OWNER, SYSTEM;

		public static PlaceHolderUserRole getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
			}
			return null;
		}
	}

	public enum NotificationModeType {
		/**
		 * E_MAIL carries the alias "E-Mail", which has a hyphen and so can't be a constant name;
		 * SMS has no alias.
		 */
		E_MAIL("E-Mail"), SMS;

		NotificationModeType() {
		}

		/**
		 * Declared after the constructors, but instance field initializers still run before
		 * constructor bodies, so the alias set by the one-argument constructor is kept.
		 */
		String alias = null;

		NotificationModeType(String alias) {
			this.alias = alias;
		}

		/**
		 * Tries the constant name first, then the aliases, e.g. "e-mail" fails valueOf as "E-MAIL"
		 * and then matches E_MAIL by its alias.
		 */
		public static NotificationModeType getValueForString(String type) {
			try {
				return valueOf(type.toUpperCase());
			} catch (Exception e) {
				// getAliasName falls back to the constant name, so this loop also matches names in
				// any case.
				for (NotificationModeType mode : values()) {
					if (type.equalsIgnoreCase(mode.getAliasName())) {
						return mode;
					}
				}
			}
			return null;
		}

		/**
		 * Returns "E-Mail" for E_MAIL and "SMS" for SMS.
		 */
		public String getAliasName() {
			return alias != null ? alias : this.toString();
		}

	}

	/**********************
	 * DEFAULT CONFIGURATIONS
	 **********************/
	// List of the basic attributes which should be available in all the entity
	// specific workflow configs
	protected static WorkFlowConfig defaultWorkFlowConf = null;

	/**********************
	 * COMMON CONFIGURATIONS
	 **********************/
	protected static String workFlowConfDirPath;

	// Entity name vs Workflow configuration
	protected static ConcurrentHashMap<String, WorkFlowConfig> entityConfigMap = new ConcurrentHashMap<>();

	// Pair of entity name and workFlowType vs Workflow type configuration
	protected static ConcurrentHashMap<Pair<String, WorkFlowType>, WorkFlowConfig> entityWorkFlowConfigMap = new ConcurrentHashMap<>();

	// Entity name vs WorkFlowRuleUtil class
	protected static ConcurrentHashMap<String, Class> entityWorkFlowRuleUtilMap = new ConcurrentHashMap<>();

	// Entity name vs LifeCycleUtil class
	protected static ConcurrentHashMap<String, Class> entityLifeCycleUtilMap = new ConcurrentHashMap<>();

	/**
	 * Name of the file being loaded, kept only so the failure log in initialize can name it;
	 * shared by every thread that loads.
	 */
	private static String currentConfFileToBeLoaded = null;

	/**
	 * Set per workflow from the "workflows" entry by checkifWorkFlowEnabled, and recomputed on
	 * lookup for custom module entities.
	 */
	protected Boolean is_workflow_enabled = false;

	/**
	 * The snake_case fields carry the JSON key names, because copyFromJSON and
	 * initializeDefaultConfigurations set fields whose names equal the keys.
	 */
	protected String entity_holder_class_name;
	/**
	 * The camelCase Class fields are caches filled lazily by the getters from the matching *_name
	 * field.
	 */
	protected Class entityHolderClass;

	protected Boolean filter_by_extended_entities;

	// Configuration fields of ITS
	protected Boolean has_sgt = false; // sgt - site; group ; technician
	protected Boolean has_csi = false; // csi - category ; subcategory ; item
	// Global fields which are used in multiple modules
	protected String site_field_name;
	protected Field site_field;
	protected String group_field_name;
	protected Field group_field;
	protected String technician_field_name;
	protected Field technician_field;
	protected String category_field_name;
	protected Field category_field;
	protected String subcategory_field_name;
	protected Field subcategory_field;
	protected String item_field_name;
	protected Field item_field;

	protected String template_field_name;
	protected Field template_field;

	protected String department_field_name;
	protected String region_field_name;
	protected String requester_field_name;

	/**
	 * Entity names this config also serves; isWorkFlowConfigured and getApplyForExtendedEntities
	 * read it, and it is cleared on each copy taken from a shared file.
	 */
	protected JSONArray apply_for_extended_entities;

	// Execution order of all workflows based on invocation
	protected JSONArray auth_workflows_execution_order;
	/**
	 * Workflow type names in run order, e.g. ["business_rules", "custom_trigger"]; getPreWorkFlows
	 * turns them into WorkFlowType values.
	 */
	protected JSONArray pre_workflows_execution_order;
	protected JSONArray post_workflows_execution_order;

	/**
	 * Lazily built from the JSON arrays above and then reused.
	 */
	protected List<WorkFlowType> auth_workflows_execution_order_list;
	protected List<WorkFlowType> pre_workflows_execution_order_list;
	protected List<WorkFlowType> post_workflows_execution_order_list;

	protected String workflow_history_class_name;
	protected Class workFLowHistoryClass;

	protected String workflow_executor_class_name;
	protected Class workFlowExecutorClass;

	protected String workflow_rule_class_name;
	protected Class workFlowRuleClass;

	protected String workflow_list_class_name;
	protected Class workFlowListClass;

	protected String workflow_event_factory_name;
	protected Class workflowEventFactoryClass;

	protected String mandatory_field_condition_class_name;
	protected Class mandatoryFieldConditionClass;

	protected String default_notification_action;
	protected Class defaultNotificationActionClass;

	protected String default_external_action;
	protected Class defaultExternalActionClass;

	protected String default_negate_action;
	protected Class defaultNegateActionClass;

	protected String default_field_update_action;
	protected Class defaultFieldUpdateActionClass;

	protected String workflow_metadetails_class_name;
	protected Class workFlowMetaDetailsClass;

	protected String default_webhook_action;
	protected Class defaultWebhookActionClass;

	protected String workflow_criteria_validator_class_name;
	protected Class workFlowCriteriaValidatorClass;

	// util class name based on entity
	protected String workflow_util_class_name;

	// lifecycle class name based on entity
	protected String lifecycle_util_class_name;

	/**
	 * Canonical file path to the config built from that file, so a base or rule file used by
	 * several entities is read and built once.
	 */
	protected static Map<String, WorkFlowConfig> confFileMap;

	/**
	 * Shared reader used for every configuration file.
	 */
	protected static FileReaderUtil fileReader = new FileReaderUtil();

	/**********************
	 * COMMON USAGE FIELDS
	 **********************/

	protected String module;
	
	protected String parent_entity;

	protected String base_entity;

	protected JSONObject allowed_sub_fields_for_notification;

	protected JSONArray additional_notification_dollar_variables;

	protected JSONArray attachment_dollar_variables;
	
	protected JSONObject modify_dollar_variable_for_notification;
	
	protected String entity_for_history_persistence;
	
	protected String entity_for_notification_persistence;

	/**
	 * Set by subclasses while they initialize; ActionConfig fixes it to INDEPENDENT_ACTION.
	 */
	protected WorkFlowType workFlowType;

	// Entity used to persist the workflow rules
	protected String rule_entity_name;
	/**
	 * Resolved lazily from rule_entity_name, after placeholders have been replaced.
	 */
	protected Entity ruleEntity;

	protected String workflow_factory_name;
	protected Class workflowFactoryClass;

	protected List<WorkFlowEvent> supportedWorkflowEvents;

	/**
	 * May contain the "$(module)" placeholder, which replacePlaceHolders fills in with the module
	 * in upper case.
	 */
	protected String instance_cache_key;
	
	protected Boolean has_timer = false;
	
	protected String api_security_template_name;
	
	/**
	 * Merged with inherited validations through JSONUtil.overWriteJSONObject when configs are
	 * layered, rather than replaced.
	 */
	protected JSONObject api_validations = null;
	
	protected String account_field_name;
	protected Field account_field;

	// Protected constructor to avoid direct object creation
	protected WorkFlowConfig() {
	}

	/**
	 * Object.clone copies every field by reference; copy then replaces each non-null JSONArray and
	 * JSONObject field with a parsed copy, so the two configs can change their JSON independently
	 * while lists and Class objects stay shared.
	 */
	@Override
	public WorkFlowConfig clone() throws CloneNotSupportedException {
		WorkFlowConfig clonedWorkflowConfig = (WorkFlowConfig) super.clone();
		return copy(this, clonedWorkflowConfig);
	}

	/**
	 * Sets fields on workFlowConfig from configObject's keys by exact field name; callers pass
	 * this object as workFlowConfig, since the field map is built from getClass().
	 */
	protected WorkFlowConfig copyFromJSON(WorkFlowConfig workFlowConfig, JSONObject configObject) {
		HashMap<String, java.lang.reflect.Field> keyToFieldMap = new HashMap<>();
		// Walks from the runtime class up to WorkFlowConfig, so subclass fields and base fields
		// can both be set; the flag ends the loop after WorkFlowConfig's own fields.
		Class objectClass = getClass();
		boolean continueLoop = true;
		do {
			if (objectClass.equals(WorkFlowConfig.class)) {
				continueLoop = false;
			}
			for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
				keyToFieldMap.put(field.getName(), field);
			}
			objectClass = objectClass.getSuperclass();
		} while (continueLoop);

		// Keys with no matching field are ignored, and fields absent from the JSON keep their
		// inherited values.
		for (String key : configObject.keySet()) {
			if (keyToFieldMap.containsKey(key)) {
				try {
					// The raw JSON value is stored as it is, so its type must fit the field, e.g.
					// a JSON string for a String field; only IllegalAccessException is handled
					// here.
					keyToFieldMap.get(key).set(workFlowConfig, configObject.opt(key));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return workFlowConfig;
	}

	/**
	 * Copies every non-static, non-null field of fromObj onto toObj; null fields in the source
	 * leave the target's values alone, which lets later layers override only what they set.
	 */
	protected WorkFlowConfig copy(WorkFlowConfig fromObj, WorkFlowConfig toObj) {
		try {
			// Fields are taken from fromObj's class chain, so toObj must be an instance of each
			// class on that chain; otherwise the IllegalArgumentException ends the copy, which is
			// logged and returns toObj only partly copied.
			Class objectClass = fromObj.getClass();
			boolean continueLoop = true;
			do {
				if (objectClass.equals(WorkFlowConfig.class)) {
					continueLoop = false;
				}
				for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
					copyField(fromObj, toObj, field);
				}
				objectClass = objectClass.getSuperclass();
			} while (continueLoop);
		} catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while duplicating object");
			e.printStackTrace();
		}
		return toObj;
	}

	protected void copyField(WorkFlowConfig fromObj, WorkFlowConfig toObj, java.lang.reflect.Field field)
			throws IllegalArgumentException, IllegalAccessException {
		// Boolean fields such as has_sgt default to false, not null, so they always get copied
		// over the target.
		if (!Modifier.isStatic(field.getModifiers()) && field.get(fromObj) != null) {
			Class fieldClass = field.getType();
			// JSON containers are copied by serializing and re-parsing, e.g. an array ["a","b"]
			// becomes a new JSONArray with the same two strings.
			if (fieldClass.equals(JSONArray.class)) {
				field.set(toObj, new JSONArray(field.get(fromObj).toString()));
			} else if (fieldClass.equals(JSONObject.class)) {
				field.set(toObj, new JSONObject(field.get(fromObj).toString()));
			} else {
				// All other types, including List and Class, are shared by reference with the
				// source.
				field.set(toObj, field.get(fromObj));
			}
		}
	}

	/**
	 * To initailise the Default workflow configuration when loading confs initially
	 * 
	 * @param defaultWorkFlowConfJSON
	 * @throws Exception
	 */
	protected static void initializeDefaultConfigurations(JSONObject defaultWorkFlowConfJSON) throws Exception {
		// The default config is an anonymous subclass whose abstract methods do nothing, since it
		// only carries shared values that every entity config clones.
		defaultWorkFlowConf = new WorkFlowConfig() {
			@Override
			public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
				return null;
			}

			@Override
			protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,
					WorkFlowType workFlowType) throws Exception {
			}
		};

		// getDeclaredField finds only fields declared on WorkFlowConfig itself; unknown keys are
		// skipped silently, but a value of the wrong type raises IllegalArgumentException to the
		// caller.
		for (String key : defaultWorkFlowConfJSON.keySet()) {
			try {
				java.lang.reflect.Field field = WorkFlowConfig.class.getDeclaredField(key);
				field.set(defaultWorkFlowConf, defaultWorkFlowConfJSON.get(key));
			} catch (NoSuchFieldException e) {
				
			}
		}
	}

	/***************************************************************
	 **************** WORKFLOW CONFIGURATIONS TO REGISTER ***********
	 ***************************************************************/
	public static void initialize(String confDirStr) {
		// Catches Throwable, so a failure is logged with the file being loaded and never reaches
		// the caller, leaving the maps as filled up to that point.
		try {
			// Fresh maps on every call, including ActionConfig's, so a second initialize drops all
			// earlier configs and cached file paths.
			entityConfigMap = new ConcurrentHashMap<>();
			entityWorkFlowConfigMap = new ConcurrentHashMap<>();
			ActionConfig.entityActionConfigMap = new ConcurrentHashMap<>();
			entityWorkFlowRuleUtilMap = new ConcurrentHashMap<>();
			entityLifeCycleUtilMap = new ConcurrentHashMap<>();
			confFileMap = new ConcurrentHashMap<>();

			// Base files and rule files are resolved against this directory, e.g.
			// "<confDir>/workflow/base.json", while entity files live one level down in
			// "entity_workflows".
			workFlowConfDirPath = confDirStr + File.separator + "workflow";
			
			// listFiles returns null if this directory doesn't exist, and the loop then throws
			// NullPointerException, which the catch logs as a failed initialization.
			File entityWorkFlowsDir = new File(workFlowConfDirPath + File.separator + "entity_workflows");
			// "workflow_default_conf.json" has to be loaded before any entity file that extends no
			// base, because those files clone defaultWorkFlowConf.
			for (File entityWorkFlowFile : entityWorkFlowsDir.listFiles()) {
				if (entityWorkFlowFile.isDirectory()) {
					continue;
				}
				loadEntityWorkflow(entityWorkFlowFile);
			}

			// Reset only on success, so after a failure it still names the file that broke.
			currentConfFileToBeLoaded = null;
			WorkFlowRuleUtil.logMessage(WorkFlowConfig.class.getName(), Level.INFO,
					"WorkFlow Configurations initialized");
		} catch (Throwable e) {
			WorkFlowRuleUtil.logMessage(WorkFlowConfig.class.getName(), Level.SEVERE,
					"WorkFlow Configurations initialization failed. File : " + currentConfFileToBeLoaded);
			e.printStackTrace();
		}
	}

	/**
	 * Builds and registers the configuration of one entity file, or returns the config already
	 * built for the same canonical path.
	 */
	public static WorkFlowConfig loadEntityWorkflow(File configFile) throws Exception {

		// Hits when the file was loaded earlier as another file's base, so it is neither reread
		// nor registered again.
		if (confFileMap.containsKey(configFile.getCanonicalPath())) {
			return confFileMap.get(configFile.getCanonicalPath());
		}

		JSONObject entityConfigJSON = null;
		WorkFlowConfig entityWorkFlowsConfig = null;

		try {
			entityConfigJSON = fileReader.getFileAsJsonObject(configFile);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// Set after the read, so a read error is thrown to the caller before the name is recorded.
		currentConfFileToBeLoaded = configFile.getName();

		// To initialise the default workflow configuration
		if ("workflow_default_conf.json".equals(configFile.getName())) {

			// The file name must match exactly; its config replaces defaultWorkFlowConf and is
			// cached like any other file.
			initializeDefaultConfigurations(entityConfigJSON);
			confFileMap.put(configFile.getCanonicalPath(), defaultWorkFlowConf);
			return defaultWorkFlowConf;
		}

		// For Entity specific workflow confs
		String extends_base_file = entityConfigJSON.has("extends_base_file")
				? entityConfigJSON.getString("extends_base_file")
				: null;

		// A base file is loaded first by recursion, then cloned, so this entity starts from the
		// base's values and the base's own registration stays untouched.
		if (extends_base_file != null) {
			// The ".json" suffix is added, e.g. "extends_base_file": "base_entity" resolves to
			// "<confDir>/workflow/base_entity.json".
			File baseConfigFile = new File(workFlowConfDirPath + File.separator + extends_base_file + ".json");
			WorkFlowConfig baseWorkflowConfig = confFileMap.get(baseConfigFile.getCanonicalPath());
			if (baseWorkflowConfig == null) {
				baseWorkflowConfig = loadEntityWorkflow(baseConfigFile);
				// Restores this file's name, which the recursive load replaced.
				currentConfFileToBeLoaded = configFile.getName();
			}
			entityWorkFlowsConfig = baseWorkflowConfig.clone();
		} else {
			// Throws NullPointerException if the default file hasn't been loaded yet.
			entityWorkFlowsConfig = defaultWorkFlowConf.clone();
		}
		
		// Saves a copy of the inherited validations only when this file also has its own, since
		// copyFromJSON would replace the field.
		JSONObject default_api_validations = null;
		if(entityConfigJSON.has("api_validations") && (entityWorkFlowsConfig.api_validations != null)) {
			default_api_validations = new JSONObject(entityWorkFlowsConfig.api_validations.toString());
		}	

		// The file's own keys override the inherited values, field by field.
		entityWorkFlowsConfig = entityWorkFlowsConfig.copyFromJSON(entityWorkFlowsConfig, entityConfigJSON);
		
		// Merges the saved inherited validations back into the file's validations instead of
		// discarding them.
		if(default_api_validations != null) {
			entityWorkFlowsConfig.api_validations = JSONUtil.getInstance().overWriteJSONObject(entityWorkFlowsConfig.api_validations, default_api_validations);
		}

		// Registered before validation, so a config that fails validation still stays in this map.
		entityConfigMap.put(entityWorkFlowsConfig.module, entityWorkFlowsConfig);

		// Must be registered before validateEntityWorkFlowsConf, which checks this map for the
		// module; Class.forName throws ClassNotFoundException for an unknown name.
		String utilClassName = entityWorkFlowsConfig.workflow_util_class_name;
		if (utilClassName != null && !utilClassName.isEmpty()) {
			entityWorkFlowRuleUtilMap.put(entityWorkFlowsConfig.module, Class.forName(utilClassName));
		}

		String lifeCycleUtilClassName = entityWorkFlowsConfig.lifecycle_util_class_name;
		if (lifeCycleUtilClassName != null && !lifeCycleUtilClassName.isEmpty()) {
			entityLifeCycleUtilMap.put(entityWorkFlowsConfig.module, Class.forName(lifeCycleUtilClassName));
		}

		// Throws WorkFlowException before any workflow of this entity is built.
		entityWorkFlowsConfig.validateEntityWorkFlowsConf(entityWorkFlowsConfig);

		// Builds each per-type and per-action config of the entity from its "workflows" array.
		initializeEntityWorkFlows(entityWorkFlowsConfig, entityConfigJSON);

		// Cached only after every workflow of the entity was built, so a failed file isn't served
		// from the cache.
		confFileMap.put(configFile.getCanonicalPath(), entityWorkFlowsConfig);
		
		return entityWorkFlowsConfig;

	}

	/**
	 * Collects every problem into one message and throws a single WorkFlowException, so one run
	 * reports all missing keys at once.
	 */
	protected void validateEntityWorkFlowsConf(WorkFlowConfig entityConfig) throws Exception {

		StringBuilder errorMessage = new StringBuilder();

		if (entityConfig.module == null || entityConfig.module.isEmpty()) {
			errorMessage.append("module value is null in entity workflow conf.").append(". ");
		}

		// Passes only if loadEntityWorkflow registered a util class for the module before calling
		// this method.
		if (!entityWorkFlowRuleUtilMap.containsKey(entityConfig.module)) {
			errorMessage.append("workflow_util_class_name is not configured in entity workflow conf.").append(". ")
					.append("Module : ").append(entityConfig.module).append(". ");
		}

		if (entityConfig.entity_holder_class_name == null || entityConfig.entity_holder_class_name.isEmpty()) {
			errorMessage.append("entity_holder_class_name is not configured in workflow conf. WorkFlowType : ")
					.append(". ").append("Module : ").append(entityConfig.module).append(". ");
		}

		if (!errorMessage.toString().isEmpty()) {
			throw new WorkFlowException(errorMessage.toString());
		}

	}

	/**
	 * Each entry of "workflows" is built either as a workflow config keyed by (module,
	 * workflow_type) or as an action config keyed by (module, action_type); entries with neither
	 * key are skipped.
	 */
	protected static void initializeEntityWorkFlows(WorkFlowConfig entityConfig, JSONObject entityConfigJSON)
			throws Exception {

		// A missing, null or empty "workflows" array stops the whole entity with
		// WorkFlowException.
		JSONArray workflows = entityConfigJSON.optJSONArray("workflows");
		if (workflows == null || workflows.equals(JSONObject.NULL) || workflows.length() == 0) {
			throw new WorkFlowException("workflows not defined in workflow conf. Module : " + entityConfig.module);
		}

		for (int i = 0; i < workflows.length(); i++) {

			JSONObject workflowJSON = workflows.optJSONObject(i);

			// The type name is matched in any case, e.g. "business_rules" gives BUSINESS_RULES; an
			// unknown name throws.
			if (workflowJSON.has("workflow_type")) {
				WorkFlowType workFlowType = WorkFlowType.getValueForString(workflowJSON.optString("workflow_type"));
				if (workFlowType == null) {
					throw new WorkFlowException(
							"Given workFlowType in workflows array is not valid. Module : " + entityConfig.module);
				}

				// optString returns an empty string when the key is missing, so the isEmpty check
				// is what catches an absent path.
				String conf_file_path = workflowJSON.optString("conf_file_path");
				if (conf_file_path == null || conf_file_path.isEmpty()) {
					throw new WorkFlowException(
							"conf_file_path not defined for the workflow : " + workFlowType
									+ " in workflow conf. Module : " + entityConfig.module);
				}
				// The path is relative to the "workflow" directory, e.g.
				// "rules/request_rules.json".
				currentConfFileToBeLoaded = conf_file_path;
				File confFilePath = new File(workFlowConfDirPath + File.separator + conf_file_path);

				JSONObject ruleConfigJSON = fileReader.getFileAsJsonObject(confFilePath);

				WorkFlowConfig workFlowConfig = null;
				
				// Configs from files marked as default are never cached in confFileMap, so each
				// entity that uses such a file builds its own copy from it.
				Boolean isDefaultConfFile = ruleConfigJSON.has("is_default_conf_file")
						? ruleConfigJSON.getBoolean("is_default_conf_file")
						: false;
						
				// Starts from the entity's validations; the workflow's own ones are merged on top
				// further down.
				JSONObject default_api_validations = null;
				if(entityConfig.api_validations != null) {
					default_api_validations = new JSONObject(entityConfig.api_validations.toString());
				}	

				// A file already built for another entity is cloned instead of reread, so the two
				// entities don't share mutable JSON fields.
				if (confFileMap.containsKey(confFilePath.getCanonicalPath())) {
					workFlowConfig = confFileMap.get(confFilePath.getCanonicalPath());
					workFlowConfig = workFlowConfig.clone();
					// Extended entity settings belong to the entity that first loaded the file, so
					// they are cleared before this entity's values are layered on.
					workFlowConfig.apply_for_extended_entities = null;
					workFlowConfig.filter_by_extended_entities = null;
					workFlowConfig.module = entityConfig.module;
					
					if(workFlowConfig.api_validations != null) {
						default_api_validations = JSONUtil.getInstance().overWriteJSONObject(default_api_validations, new JSONObject(workFlowConfig.api_validations.toString()));
					} 
					
					workFlowConfig.copy(entityConfig, workFlowConfig);
					
				} else {
					
					// Needed only when the file isn't cached, because a new instance of this class
					// must be created.
					String workflow_config_class_name = workflowJSON.optString("workflow_config_class_name");
					if (workflow_config_class_name == null || workflow_config_class_name.isEmpty()) {
						throw new WorkFlowException("workflow_config_class_name not defined for the workflow : "
								+ workFlowType + " in workflow conf. Module : " + entityConfig.module);
					}

					Class workFlowConfigClass = Class.forName(workflow_config_class_name);
					// newInstance needs an accessible no-argument constructor and throws if the
					// class isn't a WorkFlowConfig.
					workFlowConfig = (WorkFlowConfig) workFlowConfigClass.newInstance();
					
					// A rule file can extend a base file, resolved like entity bases:
					// "<confDir>/workflow/<name>.json".
					String extends_base_file = ruleConfigJSON.has("extends_base_file")
							? ruleConfigJSON.getString("extends_base_file")
							: null;
					
					WorkFlowConfig baseFileConfig = null;
					
					if (extends_base_file != null) {
						File extendedFile = new File(
								workFlowConfDirPath + File.separator + extends_base_file + ".json");
						baseFileConfig = confFileMap.get(extendedFile.getCanonicalPath());

						// An uncached base is built with the same class as the workflow and filled
						// by initWorkFlowConfig, not by copyFromJSON.
						if (baseFileConfig == null) {
							baseFileConfig = (WorkFlowConfig) workFlowConfigClass.newInstance();

							JSONObject baseFileConfigJSON = fileReader.getFileAsJsonObject(extendedFile);
							
							Boolean isExtendsDefaultConf = baseFileConfigJSON.has("is_default_conf_file") ? baseFileConfigJSON.getBoolean("is_default_conf_file") : false;

							baseFileConfig.initWorkFlowConfig(baseFileConfig, baseFileConfigJSON, workFlowType);
							
							// A base marked as default isn't cached, so every workflow that
							// extends it builds it again.
							if(!isExtendsDefaultConf) {
								confFileMap.put(extendedFile.getCanonicalPath(), baseFileConfig);
							}
						}
						
						if (baseFileConfig != null) {
							
							// Cloned so that clearing the extended entity settings and copying
							// them doesn't change the cached base.
							baseFileConfig = baseFileConfig.clone();
							baseFileConfig.apply_for_extended_entities = null;
							baseFileConfig.filter_by_extended_entities = null;
							workFlowConfig = workFlowConfig.copy(baseFileConfig, workFlowConfig);
							
							if(workFlowConfig.api_validations != null) {
								default_api_validations = JSONUtil.getInstance().overWriteJSONObject(default_api_validations, new JSONObject(workFlowConfig.api_validations.toString()));
							}
						}
					}
				}

				// Layer order is: base file values, then entity values, then whatever
				// initWorkFlowConfig sets from the rule file below.
				workFlowConfig = entityConfig.copy(entityConfig, workFlowConfig);
				
				// The entity's validations are merged with the workflow's own ones through
				// JSONUtil.overWriteJSONObject.
				if(default_api_validations != null) {
					workFlowConfig.api_validations = JSONUtil.getInstance().overWriteJSONObject(default_api_validations, workFlowConfig.api_validations);
				}

				// The enabled flag comes from the "workflows" entry, not from the rule file, and
				// is set before initWorkFlowConfig, which runs after it.
				workFlowConfig.is_workflow_enabled = checkifWorkFlowEnabled(workflowJSON);
				workFlowConfig.initWorkFlowConfig(workFlowConfig, ruleConfigJSON, workFlowType);
				
				// Runs before replacePlaceHolders, so it checks the raw values that may still hold
				// "$(module)".
				workFlowConfig.validateWorkFlowConfig(workFlowConfig, workFlowType);

				// Fills "$(module)" so that cached files shared by several modules give each
				// module its own names.
				workFlowConfig.replacePlaceHolders();

				// A later entry with the same workflow type for this module replaces the earlier
				// one.
				entityWorkFlowConfigMap.put(Pair.of(entityConfig.module, workFlowType), workFlowConfig);

				// putIfAbsent keeps the first config built for a path, so later entities clone
				// that one.
				if(!isDefaultConfFile) {
					confFileMap.putIfAbsent(confFilePath.getCanonicalPath(), workFlowConfig);
				}
			}
			else if (workflowJSON.has("action_type")) {
				// Unknown action types and null return null and stop the entity with
				// WorkFlowException.
				ActionType actionType = ActionType.getValueForString(workflowJSON.optString("action_type"));
				if (actionType == null) {
					throw new WorkFlowException("Given action_type in workflows array is not valid. Module : " + entityConfig.module);
				}

				String conf_file_path = workflowJSON.optString("conf_file_path");
				// Built before the path check, but only read after the check passes.
				File confFilePath = new File(workFlowConfDirPath + File.separator + conf_file_path);
				if (conf_file_path == null || conf_file_path.isEmpty()) {
					throw new WorkFlowException("conf_file_path not defined for the action_type : " + actionType + " in workflow conf. Module : " + entityConfig.module);
				}

				String action_config_class_name = workflowJSON.optString("action_config_class_name");
				if (action_config_class_name == null || action_config_class_name.isEmpty()) {
					throw new WorkFlowException("workflow_config_class_name not defined for the action_type : " + actionType +
							" in workflow conf. Module : " + entityConfig.module);
				}
				
				// Must name an ActionConfig subclass; the cast fails otherwise.
				Class actionConfigClass = Class.forName(action_config_class_name);
				ActionConfig actionConfig = (ActionConfig) actionConfigClass.newInstance();

				// Action files are always read again; unlike workflow files, the cache isn't
				// checked for the action file itself.
				JSONObject ruleConfigJSON = fileReader.getFileAsJsonObject(confFilePath);

				String extends_base_file = ruleConfigJSON.has("extends_base_file")
						? ruleConfigJSON.getString("extends_base_file")
								: null;
				WorkFlowConfig baseFileConfig = null;

				if (extends_base_file != null) {
					File extendedFile = new File(workFlowConfDirPath + File.separator + extends_base_file + ".json");
					baseFileConfig = confFileMap.get(extendedFile.getCanonicalPath());

					// An uncached action base is filled by copyFromJSON and then initActionConfig,
					// and is cached without any default-file check.
					if (baseFileConfig == null) {
						baseFileConfig = (ActionConfig) actionConfigClass.newInstance();
						
						JSONObject baseFileConfigJSON = fileReader.getFileAsJsonObject(extendedFile);
						
						baseFileConfig = baseFileConfig.copyFromJSON(baseFileConfig, baseFileConfigJSON);
						((ActionConfig) baseFileConfig).initActionConfig(baseFileConfig, baseFileConfigJSON, actionType);
						confFileMap.put(extendedFile.getCanonicalPath(), baseFileConfig);
					}

					if (baseFileConfig != null) {
						// Copies the base's non-null fields onto the new action config before the
						// entity's values.
						actionConfig.copy(baseFileConfig, actionConfig);
					}
				}
				// Entity values override the base, and initActionConfig then applies the action
				// file.
				entityConfig.copy(entityConfig, actionConfig);
				actionConfig.initActionConfig(actionConfig, ruleConfigJSON, actionType);
				actionConfig.validateActionConfig(actionConfig, actionType);

				actionConfig.replacePlaceHolders();
				// A later entry with the same action type for this module replaces the earlier
				// one.
				ActionConfig.entityActionConfigMap.put(Pair.of(entityConfig.module, actionType), actionConfig);

				confFileMap.putIfAbsent(confFilePath.getCanonicalPath(), actionConfig);
			}

		}

	}

	/**
	 * Subclasses read their own keys from the rule file JSON into the given config; it is called
	 * with the config itself as the first argument.
	 */
	protected abstract void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,
			WorkFlowType workFlowType) throws Exception;

	/**
	 * Replaces every "$(module)" token, e.g. rule_entity_name "$(module)_rule" with module
	 * "request" becomes "request_rule" and instance_cache_key "$(module)_RULES" becomes
	 * "REQUEST_RULES".
	 */
	protected void replacePlaceHolders() {

		if (rule_entity_name != null) {
			rule_entity_name = rule_entity_name.replaceAll("\\$\\(module\\)", module);
		}

		if (instance_cache_key != null) {
			instance_cache_key = instance_cache_key.replaceAll("\\$\\(module\\)", module.toUpperCase());
		}
	}

	/**
	 * Collects all missing keys and throws one WorkFlowException; subclasses can extend these
	 * checks.
	 */
	protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType)
			throws Exception {

		StringBuilder errorMessage = new StringBuilder();
		
		if (workFlowConfig.instance_cache_key == null || workFlowConfig.instance_cache_key.isEmpty()) {
			errorMessage.append("instance_cache_key value is null in workflow conf. WorkFlowType : ")
					.append(workFlowType).append(". ");
		}
		
		if (workFlowConfig.rule_entity_name == null || workFlowConfig.rule_entity_name.isEmpty()) {
			errorMessage.append("rule_entity_name is not configured in workflow conf. WorkFlowType : ")
					.append(workFlowType).append(". ");
		}

		if (!errorMessage.toString().isEmpty()) {
			throw new WorkFlowException(errorMessage.toString());
		}

	}

	/********************************************
	 ******* WORKFLOW CONFIGURATIONS GETTERS ******
	 ********************************************/
	public static Optional<WorkFlowConfig> getWorkflowConf(String entityName, WorkFlowType workFlowType) {

		// A null entity or type returns empty.
		if (entityName != null && workFlowType != null) {

			WorkFlowConfig config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));
			// Base entity name used as the fallback for derived entities, e.g. custom modules that
			// share "cm_base".
			String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);

			if (config == null) {

				// A derived entity with no own config takes a clone of the base entity's config,
				// cached under its own name, so later lookups hit directly and per-entity changes
				// stay off the base config.
				config = entityWorkFlowConfigMap.get(Pair.of(baseEntityName, workFlowType));
				
				if (config != null) {
					try {
						config = config.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					entityWorkFlowConfigMap.put(Pair.of(entityName, workFlowType), config);
				}
			}

			if (config != null) {
				// For a custom module entity derived from "cm_base", the enabled flag is read from
				// CustomModuleUtil on every call and written into its cached config.
				if("cm_base".equals(baseEntityName) && !baseEntityName.equals(entityName)) {
					config.is_workflow_enabled = CustomModuleUtil.isCustomModuleRuleConfigEnabled(entityName, workFlowType.toString());
				}
				// A config that exists but is disabled gives an empty result, the same as a
				// missing one.
				if (config.is_workflow_enabled) {
					return Optional.of(config);
				}

			} else if (workFlowType == WorkFlowType.INDEPENDENT_ACTION) {
				// Independent actions have no workflow config of their own, so the base entity's
				// default config is returned instead.
				return getEntityDefaultConf(baseEntityName);
			}
		}

		return Optional.empty();
	}

	/**
	 * Returns the entity-level config, falling back to the base entity's one; unlike
	 * getWorkflowConf, the fallback caches the same object, not a clone.
	 */
	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {

		if (entityName != null) {
			WorkFlowConfig config = entityConfigMap.get(entityName);

			if (config == null) {
				String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
				config = entityConfigMap.get(baseEntityName);
				if (config != null) {
					entityConfigMap.put(entityName, config);
				}
			}

			return Optional.ofNullable(config);
		}

		return Optional.empty();
	}

	/**
	 * Reports whether a workflow applies to the entity, without checking is_workflow_enabled for a
	 * direct hit.
	 */
	public static Boolean isWorkFlowConfigured(String entityName, WorkFlowType workFlowType) {

		if (entityName != null) {

			WorkFlowConfig config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));

			if (config == null) {
				String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
				
				WorkFlowConfig baseConfig = entityWorkFlowConfigMap.get(Pair.of(baseEntityName, workFlowType));
				
				// Custom module entities derived from "cm_base" are answered only by
				// CustomModuleUtil, before apply_for_extended_entities is checked.
				if("cm_base".equals(baseEntityName) && !baseEntityName.equals(entityName)) {
					return CustomModuleUtil.isCustomModuleRuleConfigEnabled(entityName, workFlowType.toString());
				}
				
				// A derived entity counts as configured if the base config lists its name in
				// apply_for_extended_entities, e.g. ["incident_x"] matches "incident_x".
				if(baseConfig != null && baseConfig.apply_for_extended_entities != null && baseConfig.apply_for_extended_entities.toList().contains(entityName)) {
					return true;
				}
				
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the class registered from workflow_util_class_name, with no base entity fallback.
	 */
	public static Class getWorkFlowRuleUtilClass(String entityName) {

		if (entityName != null) {
			return entityWorkFlowRuleUtilMap.get(entityName);
		}

		return null;
	}

	public static Class getLifeCycleUtilClass(String entityName) {

		if (entityName != null) {
			return entityLifeCycleUtilMap.get(entityName);
		}

		return null;
	}

	public Boolean has_sgt() {
		return this.has_sgt;
	}

	public Boolean has_csi() {
		return this.has_csi;
	}

	/**
	 * Looked up again on every call through the field's XPath in the module entity, not cached;
	 * falls back to the stored field when no name is set.
	 */
	public Field getAccount_field() {
		if( account_field_name != null ) {
			this.account_field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), account_field_name);
		}
		return account_field;
	}	
	
	public String getAccountFieldName() {
		return account_field_name;
	}
	
	public Field getSite_field() {
		if( site_field_name != null ) {
			this.site_field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), site_field_name);
		}
		return site_field;
	}
	
	public String getSiteFieldName() {
		return site_field_name;
	}

	public String getGroupFieldName() {
		return group_field_name;
	}
	
	public String getDepartment_field_name() {
		return department_field_name;
	}
	
	public String getRegion_field_name() {
		return region_field_name;
	}
	
	public String getRequester_field_name() {
		return requester_field_name;
	}
	
	/**
	 * Looked up by name on every call in the module entity; falls back to the stored field when no
	 * name is set.
	 */
	public Field getGroup_field() {
		if( group_field_name != null ) {
			this.group_field = EntityFields.getFieldByName(Entity.getByName(module), group_field_name);
		}
		return group_field;
	}
	
	public Field getTechnician_field() {
		if( technician_field_name != null ) {
			this.technician_field = EntityFields.getFieldByName(Entity.getByName(module), technician_field_name);
		}
		return technician_field;
	}

	public Field getCategory_field() {
		if( category_field_name != null ) {
			this.category_field = EntityFields.getFieldByName(Entity.getByName(module), category_field_name);
		}
		return category_field;
	}

	public Field getSubcategory_field() {
		if( subcategory_field_name != null ) {
			this.subcategory_field = EntityFields.getFieldByName(Entity.getByName(module), subcategory_field_name);
		}
		return subcategory_field;
	}

	public Field getItem_field() {
		if( item_field_name != null ) {
			this.item_field = EntityFields.getFieldByName(Entity.getByName(module), item_field_name);
		}
		return item_field;
	}
	
	public Field getTemplate_field() {
		if( template_field_name != null ) {
			this.template_field = EntityFields.getFieldByName(Entity.getByName(module), template_field_name);
		}
		return template_field;
	}

	public String getModule() {
		return module;
	}

	public String getParentEntity() {
		return parent_entity;
	}

	public String getBaseEntity() {
		return base_entity;
	}

	public JSONObject getAllowed_sub_fields_for_notification() {
		return allowed_sub_fields_for_notification;
	}

	/**
	 * Returns the allowed sub fields of one field, or null when the map or the key is missing.
	 */
	public JSONArray getAllowedSubFieldsForField(String fieldName) {
		if (allowed_sub_fields_for_notification != null && allowed_sub_fields_for_notification.has(fieldName)) {
			return allowed_sub_fields_for_notification.optJSONArray(fieldName);
		}
		return null;
	}

	/**
	 * Resolved once and cached; Class.forName gets a null name here when entity_holder_class_name
	 * isn't set.
	 */
	public Class<EntityDOHolder> getEntityHolderClass() throws ClassNotFoundException {

		if (entityHolderClass == null) {
			entityHolderClass = Class.forName(entity_holder_class_name);
		}

		return entityHolderClass;
	}

	/**
	 * Returns null when no history class is configured, instead of throwing.
	 */
	public Class<WorkFlowHistory> getWorkFlowHistoryClass() throws ClassNotFoundException {
		if (workFLowHistoryClass == null && workflow_history_class_name != null) {
			workFLowHistoryClass = Class.forName(workflow_history_class_name);
		}
		return workFLowHistoryClass;
	}

	/**
	 * Resolved once per config object; clones made before this call resolve it again on their own.
	 */
	public Class<WorkFlowExecutor> getWorkFlowExecutorClass() throws ClassNotFoundException {

		if (workFlowExecutorClass == null) {
			workFlowExecutorClass = Class.forName(workflow_executor_class_name);
		}

		return workFlowExecutorClass;
	}

	public Class<WorkFlow> getWorkFlowRuleClass() throws ClassNotFoundException {

		if (workFlowRuleClass == null) {
			workFlowRuleClass = Class.forName(workflow_rule_class_name);
		}

		return workFlowRuleClass;
	}
	
	public Class<WorkFlow> getWorkFlowMetaDetailsClass() throws ClassNotFoundException {

		if (workFlowMetaDetailsClass == null) {
			workFlowMetaDetailsClass = Class.forName(workflow_metadetails_class_name);
		}

		return workFlowMetaDetailsClass;
	}
	
	public Class<WorkFlow> getWorkFlowCriteriaValidatorClass() throws ClassNotFoundException {

		if (workFlowCriteriaValidatorClass == null) {
			workFlowCriteriaValidatorClass = Class.forName(workflow_criteria_validator_class_name);
		}

		return workFlowCriteriaValidatorClass;
	}

	public Class<WorkFlowList> getWorkFlowListClass() throws ClassNotFoundException {

		if (workFlowListClass == null) {
			workFlowListClass = Class.forName(workflow_list_class_name);
		}

		return workFlowListClass;
	}

	public Boolean filterByExtendedEntities() {
		return filter_by_extended_entities;
	}

	/**
	 * Converts the JSON array into strings; returns a new empty list when it is absent or empty,
	 * never null.
	 */
	public List<String> getApplyForExtendedEntities() {
		if((apply_for_extended_entities != null) && !apply_for_extended_entities.isEmpty()) {
			return apply_for_extended_entities.toList().stream().map(entity -> entity.toString())
					.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}
	
	/**
	 * Always true for the "cm_base" module, since custom modules derive from it.
	 */
	public Boolean hasExtendedEntities() {
		return ("cm_base".equals(module) || ((apply_for_extended_entities != null) && !apply_for_extended_entities.isEmpty()));
	}

	/**
	 * Built once from the JSON names and then reused; returns null when no order is configured,
	 * and an unknown name becomes a null entry.
	 */
	public List<WorkFlowType> getAuthWorkFlows() {
		if (auth_workflows_execution_order_list == null && auth_workflows_execution_order != null) {
			auth_workflows_execution_order_list = new ArrayList<>();
			for (int i = 0; i < auth_workflows_execution_order.length(); i++) {
				auth_workflows_execution_order_list
						.add(WorkFlowType.getValueForString(auth_workflows_execution_order.getString(i)));
			}
		}
		return auth_workflows_execution_order_list;
	}

	public List<WorkFlowType> getPreWorkFlows() {
		if (pre_workflows_execution_order_list == null && pre_workflows_execution_order != null) {
			pre_workflows_execution_order_list = new ArrayList<>();
			for (int i = 0; i < pre_workflows_execution_order.length(); i++) {
				pre_workflows_execution_order_list
						.add(WorkFlowType.getValueForString(pre_workflows_execution_order.getString(i)));
			}
		}
		return pre_workflows_execution_order_list;
	}

	public List<WorkFlowType> getPostWorkFlows() {
		if (post_workflows_execution_order_list == null && post_workflows_execution_order != null) {
			post_workflows_execution_order_list = new ArrayList<>();
			for (int i = 0; i < post_workflows_execution_order.length(); i++) {
				post_workflows_execution_order_list
						.add(WorkFlowType.getValueForString(post_workflows_execution_order.getString(i)));
			}
		}
		return post_workflows_execution_order_list;
	}

	/**
	 * Resolves from workflow_factory_name whatever the workflowType argument is, and returns null
	 * when no name is set.
	 */
	public Class<WorkFlowFactory> getWorkFlowFactory(WorkFlowType workflowType) throws Exception {
		if (workflowFactoryClass == null && workflow_factory_name != null) {
			workflowFactoryClass = Class.forName(workflow_factory_name);
		}
		return workflowFactoryClass;
	}

	public Class<WorkFlowEventFactory> getWorkFlowEventFactoryClass() throws Exception {
		if (workflowEventFactoryClass == null && workflow_event_factory_name != null) {
			workflowEventFactoryClass = Class.forName(workflow_event_factory_name);
		}
		return workflowEventFactoryClass;
	}

	/**
	 * Returns null when no class name is configured.
	 */
	public Class getMandatoryFieldConditionClass() throws Exception {

		if (mandatoryFieldConditionClass == null && mandatory_field_condition_class_name != null) {
			mandatoryFieldConditionClass = Class.forName(mandatory_field_condition_class_name);
		}
		return mandatoryFieldConditionClass;
	}

	public Class<ActionDispatcher> getDefaultNotificationActionClass() throws Exception {
		if (defaultNotificationActionClass == null && default_notification_action != null) {
			defaultNotificationActionClass = Class.forName(default_notification_action);
		}
		return defaultNotificationActionClass;
	}

	public Class<ActionDispatcher> getDefaultFieldUpdateActionClass() throws Exception {
		if (defaultFieldUpdateActionClass == null && default_field_update_action != null) {
			defaultFieldUpdateActionClass = Class.forName(default_field_update_action);
		}
		return defaultFieldUpdateActionClass;
	}

	/**
	 * Resolved lazily like the other default action classes; null when default_webhook_action
	 * isn't set.
	 */
	public Class<ActionDispatcher> defaultWebhookActionClass() throws Exception {
		if (defaultWebhookActionClass == null && default_webhook_action != null) {
			defaultWebhookActionClass = Class.forName(default_webhook_action);
		}
		return defaultWebhookActionClass;
	}

	public Class<ActionDispatcher> getDefaultNegateActionClass() throws Exception {
		if (defaultNegateActionClass == null && default_negate_action != null) {
			defaultNegateActionClass = Class.forName(default_negate_action);
		}
		return defaultNegateActionClass;
	}

	public Class<ActionDispatcher> getDefaultExternalActionClass() throws Exception {
		if (defaultExternalActionClass == null && default_external_action != null) {
			defaultExternalActionClass = Class.forName(default_external_action);
		}
		return defaultExternalActionClass;
	}

	public List<WorkFlowEvent> getSupportedWorkflowEvents() {
		return supportedWorkflowEvents;
	}

	public String getInstanceCacheKey() {
		return instance_cache_key;
	}

	/**
	 * Resolved once; replacePlaceHolders must already have filled "$(module)" in the name.
	 */
	public Entity getRuleEntity() {
		if (ruleEntity == null) {
			ruleEntity = Entity.getByName(rule_entity_name);
		}
		return ruleEntity;
	}

	/**
	 * This base version resolves the same entity whatever the invocation type is.
	 */
	public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
		if (ruleEntity == null) {
			ruleEntity = Entity.getByName(rule_entity_name);
		}
		return ruleEntity;
	}

	public Boolean hasTimer() {
		return has_timer;
	}

	public WorkFlowType getWorkFlowType() {
		return workFlowType;
	}

	public JSONArray getAdditionalNotificationDollarVariables() {
		return additional_notification_dollar_variables;
	}

	public JSONArray getAttachmentDollarVariables() {
		return attachment_dollar_variables;
	}
	
	public JSONObject getModify_dollar_variable_for_notification(){
		return modify_dollar_variable_for_notification;
	}

	public String getApi_security_template_name() {
		return api_security_template_name;
	}

	/**
	 * Serialization is done by JSONUtil; toString adds the module in front.
	 */
	public JSONObject toJSONObject() {
		return JSONUtil.getInstance().toJSONObject(this);
	}

	public String getEntity_for_history_persistence() {
		return entity_for_history_persistence;
	}
	
	public String getEntity_for_notification_persistence() {
		return entity_for_notification_persistence;
	}
	
	public JSONObject getAPIValidationJSON() {
		return api_validations;
	}

	@Override
	public String toString() {
		return "Module : " + this.module + ". Config JSON : " + this.toJSONObject().toString();
	}

	/**
	 * Returns the dispatcher class for an action type in the given phase; the default config's
	 * version returns null.
	 */
	public abstract Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType);

	/**
	 * Returns the dispatcher class for an operation that an external action hands back for the
	 * given phase.
	 */
	public abstract Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(
			ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType);

	/**
	 * Operations that the external action results of this config may request in the given phase.
	 */
	public abstract Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType);

	/**
	 * Config of one independent action type of an entity, built from an "action_type" entry of an
	 * entity file and looked up through getActionConf.
	 */
	public static abstract class ActionConfig extends WorkFlowConfig {

		/**
		 * Keyed by (module, action type); initialize replaces it with a new map on each run.
		 */
		protected static ConcurrentHashMap<Pair<String, ActionType>, ActionConfig> entityActionConfigMap = new ConcurrentHashMap<>();

		protected String action_entity_name;

		protected String action_factory_name;
		protected Class actionFactoryClass;

		protected String action_dispatcher_name;
		protected Class actionDispatcherClass;

		/**
		 * Not set by this class; left to subclasses.
		 */
		protected ActionType actionType;

		/**
		 * Package-private, so subclass constructors must still be reachable by the reflective
		 * newInstance call in initializeEntityWorkFlows.
		 */
		ActionConfig() {
			this.workFlowType = WorkFlowType.INDEPENDENT_ACTION;
		}

		/**
		 * Empty because actions are filled by initActionConfig instead.
		 */
		@Override
		protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,
				WorkFlowType workFlowType) throws Exception {

		}

		/**
		 * Should throw when the built action config lacks required values; it is called right
		 * after initActionConfig.
		 */
		protected abstract void validateActionConfig(WorkFlowConfig workflowConfig, ActionType actionType)
				throws Exception;

		protected abstract void initActionConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,
				ActionType actionType) throws Exception;

		public ActionType getActionType() {
			return actionType;
		}

		/**
		 * Same token replacement as the parent version, but on action_entity_name instead of
		 * rule_entity_name.
		 */
		@Override
		protected void replacePlaceHolders() {

			if (action_entity_name != null) {
				action_entity_name = action_entity_name.replaceAll("\\$\\(module\\)", module);
			}

			if (instance_cache_key != null) {
				instance_cache_key = instance_cache_key.replaceAll("\\$\\(module\\)", module.toUpperCase());
			}
		}

		public String getActionEntityName() {
			return action_entity_name;
		}

		/**
		 * Falls back to the base entity's action config and caches that same object under the
		 * derived name, not a clone.
		 */
		public static Optional<ActionConfig> getActionConf(String entityName, ActionType actionType) {

			if (entityName != null && actionType != null) {
				ActionConfig config = entityActionConfigMap.get(Pair.of(entityName, actionType));

				if (config == null) {
					String baseEntityName = WorkFlowRuleUtil.getBaseWorkFlowEntityName(entityName);
					config = entityActionConfigMap.get(Pair.of(baseEntityName, actionType));

					if (config != null) {
						entityActionConfigMap.put(Pair.of(entityName, actionType), config);
					}
				}

				if (config != null) {
					return Optional.of(config);
				}
			}

			return Optional.empty();
		}

		public Class getActionFactory() throws Exception {
			if (actionFactoryClass == null && action_factory_name != null) {
				actionFactoryClass = Class.forName(action_factory_name);
			}
			return actionFactoryClass;
		}

		/**
		 * Ignores both arguments: an action config has one dispatcher, from
		 * action_dispatcher_name.
		 */
		@Override
		public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
			if (actionDispatcherClass == null && action_dispatcher_name != null) {
				try {
					// A class that can't be found leaves the cache null, so null is returned and
					// the lookup is retried on the next call.
					actionDispatcherClass = Class.forName(action_dispatcher_name);
				} catch (ClassNotFoundException e) {

				}
			}
			return actionDispatcherClass;
		}

	}

	/**
	 * Decides whether one "workflows" entry starts enabled.
	 */
	public static boolean checkifWorkFlowEnabled(JSONObject workflowJSON) throws Exception {
		String workflowtype = workflowJSON.optString("workflow_type");
		// Under an SCP license without the "AutomationBundle" module, custom triggers are off
		// whatever the entry says; the type name is compared exactly, in lowercase.
		if (ServiceDeskUtil.isSCPLicense()
				&& !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")
				&& workflowtype.equals("custom_trigger")) {
			return false;
		}
		// A missing or non-boolean "is_workflow_enabled" gives false.
		return workflowJSON.optBoolean("is_workflow_enabled");
	}

}
