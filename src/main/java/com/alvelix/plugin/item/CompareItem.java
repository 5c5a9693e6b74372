package com.alvelix.plugin.item;

import com.alvelix.plugin.userData.UserData;

/**
 * One condition of UserData.getUserConditionStatus, such as {day>3}: the user value named by name
 * compared with the number in value by the operator "=", "!=", "<" or ">".
 */
public class CompareItem {
    private String name;
    private String operator;
    private String value;

    public CompareItem(String name, String operator, String value) {
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public boolean isValid() {
        double current = UserData.getInstance().getUserConditionValue(name);
        double target;
        try {
            target = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return false;
        }
        switch (operator) {
            case "=":
                return current == target;
            case "!=":
                return current != target;
            case "<":
                return current < target;
            case ">":
                return current > target;
            default:
                return false;
        }
    }
}
