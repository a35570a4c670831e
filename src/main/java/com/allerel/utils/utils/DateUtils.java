package com.allerel.utils.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    /**
     * <p>Utilidades relacionadas con fechas</p>
     */

    // Festivos fijos del año (el domingo es siempre festivo)
    public static final int [][] s_fixedHolidays =
        {{Calendar.JANUARY, 1}, {Calendar.JANUARY, 6}, {Calendar.MAY, 1},
        {Calendar.AUGUST, 15}, {Calendar.OCTOBER, 12}, {Calendar.NOVEMBER, 1},
        {Calendar.DECEMBER, 6}, {Calendar.DECEMBER, 8}, {Calendar.DECEMBER, 25}};
    // {mes,dia},{mes,dia}, etc

    // Meses en euskera
    public final static String [] s_monthsEU =
        {"urtarrila", "otsaila", "martxoa", "apirila", "maiatza", "ekaina",
        "uztaila", "abuztua", "iraila", "urria", "azaroa", "abendua"};

    // Cabeceras del calendario en español, valenciano y euskera
    public static final String [] s_headersES = {"lu", "ma", "mi", "ju", "vi", "sá", "do"};
    public static final String [] s_headersCA = {"dl", "dt", "dm", "dj", "dv", "ds", "dg"};
    public static final String [] s_headersEU = {"al", "ar", "az", "og", "or", "lr", "ig"};

    /**
     * Calcula el Día De la Semana de la fecha especificada
     *
     * @param day
     * @param month (1 a 12)
     * @param year
     * @return 0 (lunes) a 6 (domingo)
     */
    public static int dow(int day, int month, int year) {
        // Month offsets for a Gregorian day-of-week formula. The +6 shifts the result so Monday is
        // 0 instead of Sunday. Example: 1 January 2024 uses year 2023, so 2023+505-20+5+0+1+6 =
        // 2520, and 2520 % 7 = 0, which is Monday.
        int[] t = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};
        // January and February count as months of the previous year, so a leap day falls at the
        // end of the counted year.
        year -= month < 3 ? 1 : 0;
        return (year + year / 4 - year / 100 + year / 400 + t[month - 1] + day + 6) % 7;
    }

    /**
     * Genera un objeto Calendar con el domingo de resurrección
     * en el año especificado
     *
     * @param year
     * @return
     */
    public static Calendar easter(int year) {
        // Anonymous Gregorian Easter computation. The resulting month is 3 or 4 (1-based).
        // Example: for 2024, h=4, l=5 and m=0, so month = 123/31 = 3 and day = 123%31+1 = 31,
        // which is 31 March.
        int a = year % 19,
                b = year / 100,
                c = year % 100,
                d = b / 4,
                e = b % 4,
                f = (b + 8) / 25,
                g = (b - f + 1) / 3,
                h = (19 * a + b - d - g + 15) % 30,
                i = c / 4,
                k = c % 4,
                l = (32 + 2 * e + 2 * i - h - k) % 7,
                m = (a + 11 * h + 22 * l) / 451,
                month = (h + l - 7 * m + 114) / 31,
                p = (h + l - 7 * m + 114) % 31,
                day = p + 1;
        // Only year, month and day are replaced, so the time of day stays at the current moment.
        // Calendar months are 0-based, hence month - 1.
        Calendar date = Calendar.getInstance();
        date.set(year, month - 1, day);
        return date;
    }

    /**
     * Indica si la fecha proporcionada es festiva
     *
     * @param day
     * @param month
     * @param year
     * @return
     */
    public static boolean isHoliday(int day, int month, int year) {
        // Here month is 1 to 12 and is converted to Calendar's 0-based month.
        Calendar date = Calendar.getInstance();
        date.set(year, month - 1, day);
        return isHoliday(date);
    }

    public static boolean isHoliday(Calendar date) {
        // Sundays return before the holiday list is built.
        if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return true;
        // Crear lista de calendarios festivos
        ArrayList<Calendar> al = new ArrayList<>();
        for (int[] holiday : s_fixedHolidays) {
            Calendar dayList = Calendar.getInstance();
            // Holidays are built only for the year of the given date. The table months are already
            // 0-based Calendar constants.
            dayList.set(date.get(Calendar.YEAR), holiday[0], holiday[1]);
            al.add(dayList);
        }
        // Viernes Santo: dos días antes del domingo de resurrección
        Calendar easter = easter(date.get(Calendar.YEAR));
        // add() carries across the month boundary. Easter on 1 April 2018 gives Good Friday on 30
        // March.
        easter.add(Calendar.DAY_OF_MONTH, -2);
        al.add(easter);
        // Buscar la fecha proporcionada entre los festivos
        for (Calendar holiday : al) if (sameDay(holiday, date)) return true;
        // Día no festivo
        return false;
    }

    /**
     * Devuelve un número de día de la semana europeo,
     * esto es, lunes es el día 0 y domingo es el 6
     *
     * @param date la fecha a analizar
     * @return -1 en caso de error o de 0 (lunes) a 6 (domingo)
     */
    public static int getDayOfWeek(Calendar date) {
        // Maps Calendar's Sunday=1 numbering to Monday=0 through Sunday=6, the same numbering
        // dow() returns.
        switch (date.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
        }
        // Error, no se ha podido obtener el día de la semana
        return -1;
    }

    /**
     * Obtiene el número de semana del mes, es decir, 0 las primeras
     * 7 fechas, 1 las segundas, y así hasta la 4/5 última
     *
     * @param date fecha de referencia
     * @return 0 a 4/5 que corresponde al número de la semana en el mes
     */
    public static int getWeekOfMonth(Calendar date) {
        // WEEK_OF_MONTH follows the calendar's first day of week and minimal days in the first
        // week. Days before the first counted week report 0, so after clamping they share week 0
        // with week 1.
        int week = date.get(Calendar.WEEK_OF_MONTH) - 1;
        if (week < 0) week = 0;
        return week;
    }

    /**
     * Compara si dos fechas corresponden al mismo día
     *
     * @param cal1
     * @param cal2
     * @return
     */
    public static boolean sameDay(Calendar cal1, Calendar cal2) {
        // Only year, month and day of month are compared, each read from its own calendar. Time of
        // day is ignored.
        boolean result = true;
        result &= cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        result &= cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        result &= cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return result;
    }

    /**
     * <p>Obtiene el nombre del mes como aparecería en un calendario:
     * enero, febrero, etc. en el idioma especificado</p>
     *
     * @param cal date to display month name for
     * @param langCode lower case (not necessarily) language to use for name
     * @return a String with month name or null if an error occurs
     */
    public static String getMonthName(Calendar cal, String langCode) {
        String result = null;
        try {
            // A null langCode throws here and ends in the catch, so the method returns null.
            if (langCode.equalsIgnoreCase("eu")) {
                // Nombre del mes en euskera desde la tabla propia
                int iMonth = cal.get(Calendar.MONTH);
                // MONTH runs from 0 (January) to 11 (December), matching the order of s_monthsEU.
                return s_monthsEU[iMonth];
            } else {
                // Cualquier locale con el idioma pedido sirve para el nombre del mes
                String language = new Locale(langCode.equalsIgnoreCase("vc") ? "ca" : langCode).getLanguage();
                // The first available locale with that language is used, so the region variant
                // depends on the runtime's locale order.
                for (Locale loc : Locale.getAvailableLocales()) {
                    if (loc.getLanguage().equals(language)) {
                        result = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, loc);
                        // Quedarse solo con la última palabra
                        if (result.contains(" ")) result = result.substring(result.lastIndexOf(" ") + 1);
                        // Quitar el prefijo con apóstrofo (p. ej. "d’abril" → "abril")
                        if (result.contains("’")) result = result.substring(result.lastIndexOf("’") + 1);
                        return result;
                    }
                }
            }
        } catch(Exception ex) {ex.printStackTrace();}
        // Reached when no locale has the requested language or when an exception was caught.
        System.err.println("No se puede obtener el nombre del mes para " + cal.toString() + " y " + langCode);
        return null;
    }

    /**
     * <p>Obtiene las cabeceras del calendario con el idioma indicado</p>
     *
     * @param langCode
     * @return
     */
    public static String[] getHeaderArray(String langCode) {
        String[] result = null;
        try {
            // The eu, ca/vc and es branches return the shared static arrays. A caller that changes
            // an element changes it for every later call.
            if (langCode.equalsIgnoreCase("eu")) {
                // Cabeceras propias en euskera
                result = s_headersEU;
            } else if(langCode.equalsIgnoreCase("ca")
                    || langCode.equalsIgnoreCase("vc")) {
                // Cabeceras propias en catalán y/o valenciano
                result = s_headersCA;
            } else if(langCode.equalsIgnoreCase("es")) {
                // Cabeceras propias en castellano
                result = s_headersES;
            } else {
                // Resto de idiomas: nombres cortos del sistema, empezando en lunes
                Locale locale = new Locale(langCode);
                result = new String[7];
                Calendar c = Calendar.getInstance();
                // Monday must be the first day before DAY_OF_WEEK is set. Otherwise Monday is
                // taken from a Sunday-started week. This keeps the loop running Monday to Sunday,
                // the same order as the fixed arrays.
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                for (int i = 0; i < 7; i++) {
                    result[i] = c.getDisplayName(Calendar.DAY_OF_WEEK,
                            Calendar.SHORT, locale);
                    // toLowerCase() uses the default locale, not the requested one.
                    result[i] = result[i].toLowerCase();
                    c.add(Calendar.DAY_OF_MONTH, +1);
                }
            }
        } catch(Exception ex) {ex.printStackTrace(); result = null;}
        return result;
    }
}
