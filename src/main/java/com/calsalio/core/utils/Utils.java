package com.calsalio.core.utils;

import com.calsalio.core.callback.OnUpdateListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /**
     * The type argument that clazz, or a superclass of it, gives OnUpdateListener; null when it
     * gives none, as with a raw listener.
     */
    public static Type getType(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == OnUpdateListener.class) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    return arg instanceof Class || arg instanceof ParameterizedType ? arg : null;
                }
            }
        }
        return null;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; null when the text is missing or does not parse.
     */
    public static Calendar getCalendar(String time) {
        if (time == null) return null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
