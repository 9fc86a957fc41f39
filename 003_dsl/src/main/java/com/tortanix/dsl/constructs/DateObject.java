/*
 * Wraps a java.util.Date built from text or epoch milliseconds and exposes getMilliseconds and
 * getDate to the DSL: init registers each public @CanRun method as a METHOD Value under its Java
 * name. Both constructors set date before calling init.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateObject extends Object{

    final Logger logger = LogManager.getLogger(DateObject.class);
    private Date date ;

    //this constructor can take multiple date-string formats to match
    public DateObject(String str, String ...format) throws ParseException {
        super();
        // Only an explicit null array reaches the legacy Date(String) parser; an empty array tries
        // nothing and throws below.
        if(format!=null){
            // Formats are tried in order with strict parsing and the first success wins; parse may
            // leave trailing text unread, so a format matching a prefix of the input is accepted.
            for(String fmt:format){
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                    sdf.setLenient(false);
                    date = sdf.parse(str);
                    logger.debug("selected date format:"+fmt);
                    //no more checks required, one ideal match is found
                    break;
                }catch (ParseException ex){
                    logger.debug("Exception at DateParsing" + ex);
                }
            }
            if (date == null) throw new ParseException("No format matches the date: " + str, 0);
        }else{
            date = new Date(str);
        }
        init();
    }

    /**
     * Epoch milliseconds; parseDate uses this for a numeric argument.
     */
    public DateObject(Long time)  {
        super();
        date = new Date(time);
        init();
    }

    private void init(){
        java.lang.reflect.Method[] methods =  DateObject.class.getMethods();
        final DateObject instance = this;
        for(int i=0;i<methods.length;i++){
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if(ann!=null){
                final int x = i;
                Method m = new Method(new ArrayList<>(), null){
                    @Override
                    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                        return (Value) methods[x].invoke(instance, params.toArray());
                    }
                };
                map.put(methods[i].getName(), new Value(Type.METHOD, m));
            }
        }

    }

    @CanRun
    public Value<Double> getMilliseconds(){
        return new Value(Type.NUMBER, (double)date.getTime());
    }

    /**
     * Builds a new formatter per call from the DSL pattern, using the default locale and time
     * zone.
     */
    @CanRun
    public Value<String> getDate(Value<String> format){
        return new Value(Type.STRING, new SimpleDateFormat(format.getValue()).format(date));
    }
}
