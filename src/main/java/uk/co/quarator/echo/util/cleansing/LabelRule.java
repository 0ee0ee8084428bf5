/*
 * Cleansing rule kinds; LabelRuleMap assigns one to each label key.
 */
package uk.co.quarator.echo.util.cleansing;

/**
 * How LabelCleanser cleans a label's value; CUSTOM only replaces pipes.
 */
public enum LabelRule {
    STRICT,
    EVENT_MASTER_BRAND,
    COUNTERNAME,
    NO_CLEANSING,
    CUSTOM
}
