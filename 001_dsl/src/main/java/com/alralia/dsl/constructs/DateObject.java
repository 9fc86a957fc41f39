/*
 * Wraps a java.util.Date for the DSL. The string constructor tries the given SimpleDateFormat
 * patterns in order with strict parsing and keeps the first that succeeds. The other constructor
 * takes epoch milliseconds. Both then call init, which registers every @CanRun method as a
 * callable map entry that forwards the script's arguments by reflection.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateObject extends Object {
	private final Logger logger = LogManager.getLogger(DateObject.class);
	private Date date;
    ExceptionErrorUI erOb;
    public DateObject(String str,ExceptionErrorUI erOb, String... format) throws ParseException {
            super();
        this.erOb=erOb;
		int count=0;
        // A null format array falls back to the Date(String) constructor. An empty array parses
        // nothing and leaves date null without setting the parse type.
        if (format != null) {
            for (String s : format) {
                SimpleDateFormat simpleDateFormat;
                try {
                        simpleDateFormat = new SimpleDateFormat(s);
                        simpleDateFormat.setLenient(false);
                        this.date = simpleDateFormat.parse(str);
				logger.debug("selected date format:"+s);
                        break;
                }
                catch (ParseException ex) {
				logger.debug("Exception at DateParsing"+ex);
				count++;
				// Only a failure of the last pattern sets the parse type, with date still null.
				// For example, with three patterns count reaches 3 only on the third failure.
				if(count==format.length){
                    erOb.setptype(1);
				}
                }
            }
        }
        else {
            this.date = new Date(str);
        }
        init();
    }

    /**
     * Builds the date from epoch milliseconds, for example 1000 gives one second after the epoch.
     */
    public DateObject(Long time) {
        this.date = new Date(time);
        init();
    }

    private void init() {
        java.lang.reflect.Method[] methods = DateObject.class.getMethods();
        DateObject instance = this;
        for (int i = 0 ; i < methods.length ; i++) {
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if (ann == null) continue;
            int methodIndex = i;
            Method m = new Method(new ArrayList<>(), null) {
                @Override
                public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
                    // Arguments go straight to the reflected method, so getDate needs exactly one
                    // argument and getMilliseconds none.
                    return (Value) methods[methodIndex].invoke(instance, params.toArray());
                }
            };
            map.put(methods[i].getName(), new Value<>(Type.METHOD, m));
        }
    }

    @CanRun
    public Value<Double> getMilliseconds() {
        return new Value<>(Type.NUMBER, (double) date.getTime());
    }

    @CanRun
    public Value<String> getDate(Value<String> format) {
        // The pattern comes from the script, and a new formatter is built for each call.
        return new Value<>(Type.STRING, new SimpleDateFormat(format.getValue()).format(date));
    }
}
