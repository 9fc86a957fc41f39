/*
 * A callable DSL function: its parameter names and, for script-defined functions, the parsed code
 * block. call binds the arguments in a new scope under the visitor's current scope and makes that
 * scope current. It then runs the block and restores the parent. Built-in functions override call
 * and pass a null block.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.MarkupParser;
import com.alralia.dsl.MarkupParserExecutionVisitor;
import com.alralia.dsl.execute.Scope;

import java.util.Collections;
import java.util.List;

public class Method extends Object {

    protected final List<String> params;
    private final MarkupParser.CodeblockContext ctx;

    public Method(List<String> params, MarkupParser.CodeblockContext ctx) {
        super();
        this.params = params;
        this.ctx = ctx;
    }

    public List<String> getParams() {
        return Collections.unmodifiableList(params);
    }

    public MarkupParser.CodeblockContext getCtx() {
        return ctx;
    }

    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
        Scope scope = new Scope(visitor.currentScope);
        // Arguments beyond the declared names are ignored. Fewer arguments than names throws while
        // binding.
        for (int i = 0 ; i < this.params.size() ; i++) {
            scope.setField(this.params.get(i), params.get(i));
        }
        visitor.currentScope = scope;
        try {
            return ctx.accept(visitor);
        } finally {
            // Resets currentScope to the parent of the call scope once the body has run or failed.
            visitor.currentScope = scope.parent();
        }
    }

}
