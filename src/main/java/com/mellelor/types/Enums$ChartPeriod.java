package com.mellelor.types;

public enum Enums$ChartPeriod {
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    YEAR
}
