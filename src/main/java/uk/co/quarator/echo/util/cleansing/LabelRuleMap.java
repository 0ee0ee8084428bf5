/*
 * Fixed table from label key to cleansing rule, shared through a single eagerly built instance.
 */
package uk.co.quarator.echo.util.cleansing;

import java.util.HashMap;

/**
 * The cleansing rule for each label key; keys without their own rule get CUSTOM, never null.
 */
public final class LabelRuleMap {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final LabelRuleMap INSTANCE = new LabelRuleMap();

    private final HashMap<String, LabelRule> rules = new HashMap<>();

    /**
     * The only place rules are added; the table never changes after construction, so lookups
     * always agree.
     */
    private LabelRuleMap() {
        rules.put("non_pips_content_id", LabelRule.STRICT);
        rules.put("brand", LabelRule.STRICT);
        rules.put("series", LabelRule.STRICT);
        rules.put("event_master_brand", LabelRule.EVENT_MASTER_BRAND);
        rules.put("trace", LabelRule.NO_CLEANSING);
    }

    public static LabelRuleMap getInstance() {
        return INSTANCE;
    }

    public LabelRule lookUpRule(String key) {
        // Keys match exactly and case-sensitively: "Brand" or a null key finds nothing and falls
        // through to CUSTOM.
        LabelRule rule = rules.get(key);
        return rule != null ? rule : LabelRule.CUSTOM;
    }
}
