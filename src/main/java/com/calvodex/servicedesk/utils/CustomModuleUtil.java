package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CustomModuleUtil {

    /**
     * Whether the custom module has that rule type (a WorkFlowType name) enabled in entities.json.
     */
    public static boolean isCustomModuleRuleConfigEnabled(String moduleName, String ruleType) {
        Entity module = Entity.getByName(moduleName);
        return module != null && module.isRuleTypeEnabled(ruleType);
    }
}
