package com.caltevex.smartrecycling.handler.thirdpary;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Generic reflective text binder.
 * <p>
 * Given any ActivityBinding / PopupBinding instance and a Map of {key → value},
 * automatically assigns the matching values to all String fields in the object.
 * <p>
 * Key formatting rules:
 * - "RVM-UI-{CLASS_NAME}-{fieldName}" (class name in UPPER_SNAKE_CASE, field name as declared)
 * <p>
 * Examples:
 * Class: GoodByeActivityBinding, Field: goodbyeTitle
 * Key: RVM-UI-GOOD_BYE_ACTIVITY_BINDING-goodbyeTitle
 * <p>
 * Class: SettingActivityBinding, Field: tvback
 * Key: RVM-UI-SETTING_ACTIVITY_BINDING-tvback
 */
public final class ReflectionTextMapper {

    private ReflectionTextMapper() {
    }

    /**
     * Assigns text from the provided map to the matching String fields of the target object.
     *
     * @param target   ViewBinding or any object with UI text fields
     * @param textsMap key-value map of UI texts
     */
    public static void applyMap(Object target, Map<String, String> textsMap) {
        // A null target or a null or empty map leaves every field untouched.
        if (target == null || textsMap == null || textsMap.isEmpty()) return;

        Class<?> clazz = target.getClass();
        String classPart = toUpperSnakeCase(clazz.getSimpleName());
        String prefix = "RVM-UI-" + classPart + "-";

        // Only fields declared on the concrete class are seen. Inherited fields are never set.
        for (Field field : clazz.getDeclaredFields()) {
            // The type must be exactly String.
            if (field.getType() != String.class) continue; // Only apply to String fields

            String key = prefix + field.getName();
            // Fields with no matching key keep their current value.
            String value = textsMap.get(key);
            if (value != null) {
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to set field " + clazz.getSimpleName() + "." + field.getName(), e);
                }
            }
        }
    }

    /**
     * Converts camelCase or mixedCase strings to UPPER_SNAKE_CASE.
     * Example:
     * "SettingActivityBinding" → "SETTING_ACTIVITY_BINDING"
     * "goodbyeTitle" → "GOODBYE_TITLE"
     */
    private static String toUpperSnakeCase(String input) {
        // Splits only lowercase followed by uppercase: "GoodByeActivityBinding" gives
        // "GOOD_BYE_ACTIVITY_BINDING". Locale.US keeps case mapping independent of the device
        // locale.
        return input.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
    }
}
