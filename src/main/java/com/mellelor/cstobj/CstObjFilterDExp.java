/*
 * Expiry filter that pairs a numeric period code with an ExpPeriod value. The int constructor and
 * setDays both map codes 0 to 3 to EXPIRED, TODAY, WEEK and MONTH. The default is code 0, EXPIRED,
 * under the EXP filter type, disabled.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDExp extends CstObjFilterParent {

    public enum ExpPeriod {
        EXPIRED,   //Уже просрочено
        TODAY,     //Истекает сегодня
        WEEK,      //Истекает ~ через неделю
        MONTH      //Истекает ~ через месяц
    }

    protected int days; // Код периода: 0 - просрочено, 1 - сегодня, 2 - неделя, 3 - месяц
    protected ExpPeriod period;  // Статус срока и/или диапазон

    public CstObjFilterDExp() {
        this(0);
    } //Конструктор для первоначальной инициализации

    public int getDays() {
        return days;
    }

    public ExpPeriod getPeriod() {
        return period;
    }

    public void setDays(int days) {
        // Keeps days and period in step. Any code outside 0 to 3 resets both: setDays(5) stores
        // days 0 and period EXPIRED.
        this.days = days;

        switch (this.days) {
            case 0:
                period = ExpPeriod.EXPIRED;
                break;

            case 1:
                period = ExpPeriod.TODAY;
                break;

            case 2:
                period = ExpPeriod.WEEK;
                break;

            case 3:
                period = ExpPeriod.MONTH;
                break;

            default:
                this.days = 0;
                period = ExpPeriod.EXPIRED;
                break;
        }
    }

    public CstObjFilterDExp(int days) {
        // Uses the same mapping and reset as setDays, and always starts disabled.
        super(new TypeFilter(Enums.Filter.EXP), false);
        this.days = days;

        switch (this.days) {
            case 0:
                period = ExpPeriod.EXPIRED;
                break;

            case 1:
                period = ExpPeriod.TODAY;
                break;

            case 2:
                period = ExpPeriod.WEEK;
                break;

            case 3:
                period = ExpPeriod.MONTH;
                break;

            default:
                this.days = 0;
                period = ExpPeriod.EXPIRED;
        }
    }

    public CstObjFilterDExp(TypeFilter filter, Boolean enabled, ExpPeriod period, int days) {
        // Stores period and days as given, without checking that they match each other.
        super(filter, enabled);
        this.period = period;
        this.days = days;
    }

    public CstObjFilterDExp(CstObjFilterDExp exp) {
        this(exp.filter, exp.enabled, exp.period, exp.days);
    }
}
