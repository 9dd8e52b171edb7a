// Stand-in for the host platform's query over typed values, here only its criteria builders: filters
// that compare a property with a literal typed value, and the logical operators that combine them.
package com.appiancorp.common.query;

import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.suiteapi.type.TypedValue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

public final class TypedValueQuery {
  private TypedValueQuery() {
  }

  public static final class TypedValueBuilder {
    private TypedValueBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      public static Criteria eq(String field, TypedValue value) {
        return new Filter(field, "=", value, c -> c == 0);
      }

      public static Criteria lte(String field, TypedValue value) {
        return new Filter(field, "<=", value, c -> c <= 0);
      }
    }

    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static Criteria and(Criteria... criteria) {
        List<Criteria> all = Arrays.asList(criteria);
        return new Criteria() {
          @Override
          public boolean test(Map<String, Object> row) {
            return all.stream().allMatch(c -> c.test(row));
          }

          @Override
          public String toString() {
            return "and" + all;
          }
        };
      }
    }
  }

  private static final class Filter extends Criteria {
    private final String field;
    private final String operator;
    private final TypedValue value;
    private final IntPredicate comparisonHolds;

    Filter(String field, String operator, TypedValue value, IntPredicate comparisonHolds) {
      this.field = field;
      this.operator = operator;
      this.value = value;
      this.comparisonHolds = comparisonHolds;
    }

    @Override
    public boolean test(Map<String, Object> row) {
      Object left = comparable(row.get(field));
      Object right = comparable(value.getValue());
      if (left == null || right == null) {
        return false;
      }
      int comparison;
      if (left instanceof Number && right instanceof Number) {
        comparison = Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
      } else if (left instanceof String && right instanceof String) {
        comparison = ((String) left).compareTo((String) right);
      } else {
        throw new IllegalArgumentException("Cannot compare " + field + " (" + left + ") with " + right);
      }
      return comparisonHolds.test(comparison);
    }

    /** Timestamps compare as their milliseconds. */
    private static Object comparable(Object storage) {
      if (storage instanceof TimestampWithTimezone) {
        return ((TimestampWithTimezone) storage).getTimestamp();
      }
      if (storage instanceof Timestamp) {
        return ((Timestamp) storage).getTime();
      }
      return storage;
    }

    @Override
    public String toString() {
      return field + " " + operator + " " + value;
    }
  }
}
