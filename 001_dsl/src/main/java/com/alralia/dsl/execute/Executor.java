/*
 * Evaluates script operators on Values through a single eagerly created instance. Both operands
 * first have non-Double numeric payloads converted to Double, then the operator string selects a
 * case. Arithmetic on two NUMBERs gives a Long when the result's fraction is within
 * NumberObject.threshold, and a Double otherwise; "+" falls back to string concatenation.
 * Comparisons and logic need operands of the right type, and every other combination throws.
 */
package com.alralia.dsl.execute;

import com.alralia.dsl.constructs.NumberObject;
import com.alralia.dsl.constructs.Value;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.alralia.dsl.constructs.Type.*;

public class Executor {
    private final Logger logger=LogManager.getLogger(Executor.class);
    private static Executor ourInstance = new Executor();

    public static Executor getInstance() {
        return ourInstance;
    }

    private Executor() {
    }

    /**
     * Both operands must be non-null even for unary "!", because asDouble reads op2's payload.
     */
    public Value execute(String op, Value op1, Value op2) throws Exception {
        logger.debug("Execute " + op1 + op + op2);
        // Whole results are kept as Long and some built-ins give Integer; the operators read Doubles.
        op1 = asDouble(op1);
        op2 = asDouble(op2);
        switch (op) {
            // Checks identity, then Value.equals after conversion, so Long 3 and Double 3.0
            // compare equal once both are Double 3.0.
            case "==": return new Value(BOOLEAN, op1==op2||op1.equals(op2));
            case "!=": return new Value(BOOLEAN, op1!=op2&&!op1.equals(op2));
            // Only op1 is used, and it must hold a Boolean or the cast throws.
            case "!": return new Value(BOOLEAN, !(Boolean)op1.getValue());
            case "+":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER) {
                    Double res=(Double) op1.getValue() + (Double) op2.getValue();
                    // 1.5 + 1.5 = 3.0 has no fraction and becomes Long 3.
                    return res-Math.floor(res)>NumberObject.threshold?new Value(NUMBER, res): new Value(NUMBER, (long)Math.floor(res));
                }
                else
                    return  new Value(STRING, op1.toStringValue() + op2.toStringValue());

            case "-":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER)
                    return new Value(NUMBER,(Double) op1.getValue() - (Double) op2.getValue());
                // A break leads to the illegal-operation throw after the switch.
                break;
            case "*":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER) {
                    Double res=(Double) op1.getValue() * (Double) op2.getValue();
                    return res-Math.floor(res)>NumberObject.threshold?new Value(NUMBER, res): new Value(NUMBER, (long)Math.floor(res));
                }
                break;
            case "/":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER) {
                    // 6 / 3 = 2.0 becomes Long 2, while 7 / 2 stays Double 3.5.
                    Double res=(Double) op1.getValue() / (Double) op2.getValue();
                    // Dividing by zero yields Infinity or NaN, which stay Doubles.
                    return !Double.isFinite(res)||res-Math.floor(res)>NumberObject.threshold?new Value(NUMBER, res): new Value(NUMBER, (long)Math.floor(res));
                }
                break;
            case "%":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER){
                    Double res=(Double) op1.getValue() % (Double) op2.getValue();
                    // Java remainder keeps the dividend's sign: -7 % 3 = -1.0 becomes Long -1.
                    return res-Math.floor(res)>NumberObject.threshold?new Value(NUMBER, res): new Value(NUMBER, (long)Math.floor(res));
                }
                break;
            // With no break, non-number operands fall through to ">=", which fails the same check
            // and breaks to the throw.
            case ">":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER)
                    return new Value(BOOLEAN, (Double) op1.getValue() > (Double) op2.getValue());
            case ">=":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER)
                    return new Value(BOOLEAN, (Double) op1.getValue() >= (Double) op2.getValue());
                break;
            case "<":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER)
                    return new Value(BOOLEAN, (Double) op1.getValue() < (Double) op2.getValue());
                break;
            case "<=":
                if (op1.getType() == NUMBER && op2.getType() == NUMBER)
                    return new Value(BOOLEAN, (Double) op1.getValue() <= (Double) op2.getValue());
                break;
            case "&&":
                // Both sides are already evaluated values here, so no short-circuit happens at
                // this level.
                if (op1.getType() == BOOLEAN && op2.getType() == BOOLEAN)
                    return new Value(BOOLEAN, (Boolean) op1.getValue() && (Boolean) op2.getValue());
                break;
            case "||":
                if (op1.getType() == BOOLEAN && op2.getType() == BOOLEAN)
                    return new Value(BOOLEAN, (Boolean) op1.getValue() || (Boolean) op2.getValue());
                break;
            default:
                throw new Exception("Illegal operation '" + op + "' for operands " + op1.getValue() + "," + op2.getValue());
        }
        // Reached whenever a known operator gets operands of the wrong types.
        throw new Exception("Illegal operation '" + op + "' for operands " + op1.getValue() + "," + op2.getValue());
    }

    /**
     * Integer, Long and other non-Double numbers become Double with the same tag, so the (Double)
     * casts above do not throw ClassCastException.
     */
    private static Value asDouble(Value v) {
        if (v.getValue() instanceof Number && !(v.getValue() instanceof Double))
            return new Value<>(v.getType(), ((Number) v.getValue()).doubleValue());
        return v;
    }
}
