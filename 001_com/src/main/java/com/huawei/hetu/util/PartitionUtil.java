package com.huawei.hetu.util;

import io.braberix.sql.tree.Expression;
import io.braberix.sql.tree.LongLiteral;
import io.braberix.sql.tree.StringLiteral;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Turns the value of a PARTITION clause into the text that partition names use.
 */
public final class PartitionUtil
{
    private PartitionUtil()
    {
    }

    /**
     * Returns the value as text when the literal fits the partition column's type, else null.
     */
    public static String getPartitionValue(Expression value, String typeName)
    {
        String type = typeName.toLowerCase(Locale.ENGLISH).replaceAll("\\(.*\\)", "");
        switch (type) {
            case "bigint":
            case "integer":
            case "smallint":
            case "tinyint":
                return value instanceof LongLiteral ? Long.toString(((LongLiteral) value).getValue()) : null;
            case "varchar":
            case "char":
            case "string":
                return value instanceof StringLiteral ? ((StringLiteral) value).getValue() : null;
            case "date":
                try {
                    return value instanceof StringLiteral ? LocalDate.parse(((StringLiteral) value).getValue()).toString() : null;
                }
                catch (DateTimeParseException e) {
                    return null;
                }
            default:
                return null;
        }
    }
}
