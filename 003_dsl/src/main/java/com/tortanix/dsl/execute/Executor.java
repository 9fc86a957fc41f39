/*
 * Evaluates one DSL operator on one or two Values and returns a new Value through a single shared
 * instance. Integral payloads are first widened to Double so every arithmetic and comparison
 * branch can cast both operands to Double, and several arithmetic branches store whole results
 * back as Long. Each operator checks the operand tags it needs; a mismatch or an unknown operator
 * ends in an Exception naming the operator and both payloads, while '+' instead falls back to
 * string concatenation.
 */
package com.tortanix.dsl.execute;

import com.tortanix.dsl.constructs.NumberObject;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Executor {

    final Logger logger = LogManager.getLogger(Executor.class);

    /**
     * Created eagerly; the class keeps no per-call state beyond the logger, so one instance serves
     * every caller.
     */
    private static Executor ourInstance = new Executor();
    public static Executor getInstance() {
        return ourInstance;
    }

    private Executor() {
    }

    /**
     * Both op1 and op2 must be non-null, since both are widened before the operator is chosen,
     * even for the unary '!'.
     */
    public Value execute(String op, Value op1, Value op2) throws Exception {
        logger.debug("Execute " + op1 + op + op2);
        // Whole results are kept as Long and some built-ins give Integer; the operators read Doubles.
        op1 = asDouble(op1);
        op2 = asDouble(op2);
        switch (op) {
            case "+":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    Double res = (Double) op1.getValue() + (Double) op2.getValue();
                    // A result whose fraction does not exceed NumberObject.threshold is floored to
                    // Long, so 1.5 + 2.5 = 4.0 is stored as Long 4.
                    return (res - Math.floor(res)) > NumberObject.threshold ? new Value<>(Type.NUMBER, res) : new Value<>(Type.NUMBER, (long) Math.floor(res));
                } else {
                    // Any non-number operand turns '+' into concatenation of display text, so "n="
                    // + 3 gives "n=3", not "n=3.0", because toStringValue drops the zero fraction
                    // of the widened 3.0.
                    return new Value<String>(Type.STRING, op1.toStringValue() + op2.toStringValue());
                }
            case "-":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    return new Value<>(Type.NUMBER, (Double) op1.getValue() - (Double) op2.getValue());
                }
                break;
            case "*":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    Double res = (Double) op1.getValue() * (Double) op2.getValue();
                    return (res - Math.floor(res)) > NumberObject.threshold ? new Value<>(Type.NUMBER, res) : new Value<>(Type.NUMBER, (long) Math.floor(res));
                }
                break;
            case "/":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    Double res = (Double) op1.getValue() / (Double) op2.getValue();
                    // Dividing by zero yields Infinity or NaN, which stay Doubles.
                    return !Double.isFinite(res) || (res - Math.floor(res)) > NumberObject.threshold ? new Value<>(Type.NUMBER, res) : new Value<>(Type.NUMBER, (long) Math.floor(res));
                }
                break;
            case "%":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    // Java's % on doubles keeps the dividend's sign, so -7 % 3 gives -1.0, which
                    // is then stored as Long -1.
                    Double res = (Double) op1.getValue() % (Double) op2.getValue();
                    return (res - Math.floor(res)) > NumberObject.threshold ? new Value<>(Type.NUMBER, res) : new Value<>(Type.NUMBER, (long) Math.floor(res));
                }
                break;
            case "==":
                // The identity check lets two references to Value.NULL compare equal without
                // reaching equals, whose payload would be null; after widening, 2 and 2.0 compare
                // equal, while a number and a string never do.
                return new Value<>(Type.BOOLEAN, op1 == op2 || op1.equals(op2));
            case "!=":
                return new Value<>(Type.BOOLEAN, op1 != op2 && !op1.equals(op2));
            case ">":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    return new Value<>(Type.BOOLEAN, (Double) op1.getValue() > (Double) op2.getValue());
                }
                break;
            case ">=":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    return new Value<>(Type.BOOLEAN, (Double) op1.getValue() >= (Double) op2.getValue());
                }
                break;
            case "<":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    return new Value<>(Type.BOOLEAN, (Double) op1.getValue() < (Double) op2.getValue());
                }
                break;
            case "<=":
                if (op1.getType() == Type.NUMBER && op2.getType() == Type.NUMBER) {
                    return new Value<>(Type.BOOLEAN, (Double) op1.getValue() <= (Double) op2.getValue());
                }
                break;
            case "!":
                // Ignores op2 and needs a Boolean payload; a payload of another kind makes the
                // cast throw.
                return new Value<>(Type.BOOLEAN, !(boolean) op1.getValue());
            case "&&":
                if (op1.getType() == Type.BOOLEAN && op2.getType() == Type.BOOLEAN) {
                    // Both operands were evaluated before this call, so no short-circuit happens
                    // here.
                    return new Value<>(Type.BOOLEAN, (boolean) op1.getValue() && (boolean) op2.getValue());
                }
                break;
            case "||":
                if (op1.getType() == Type.BOOLEAN && op2.getType() == Type.BOOLEAN) {
                    return new Value<>(Type.BOOLEAN, (boolean) op1.getValue() || (boolean) op2.getValue());
                }
                break;
            default:
                throw new Exception("Illegal operation '" + op + "' for operands " +op1.getValue()+","+op2.getValue());
        }
        // Reached by every break, that is, when a known operator gets operands of tags it does not
        // accept.
        throw new Exception("Illegal operation '" + op + "' for operands " +op1.getValue()+","+op2.getValue());
    }


    /**
     * Returns a fresh Value with the same tag, so the caller's operand is left untouched; e.g.
     * Long 5 becomes Double 5.0, while Doubles and non-numbers pass through as the same object.
     */
    private static Value asDouble(Value v) {
        if (v.getValue() instanceof Number && !(v.getValue() instanceof Double))
            return new Value<>(v.getType(), ((Number) v.getValue()).doubleValue());
        return v;
    }
}
