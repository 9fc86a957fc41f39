/*
 * A callable DSL function: parameter names plus a parsed code block. call binds arguments in a
 * child of the visitor's current scope, runs the block there and restores the parent scope;
 * built-ins subclass it with a null block and override call.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.MarkupParser;
import com.tortanix.dsl.MarkupParserExecutionVisitor;
import com.tortanix.dsl.execute.Scope;

import java.util.Collections;
import java.util.List;

public class Method extends Object{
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

    public Value call(final MarkupParserExecutionVisitor visitor,List<Value> params) throws Exception {
        Scope scope = new Scope(visitor.currentScope);

        // Arguments bind by position; fewer arguments than names throws, and extras are ignored.
        for(int i=0;i<this.params.size();i++) {
            scope.setField(this.params.get(i), params.get(i));
        }
        visitor.currentScope = scope;
        Value v = ctx.accept(visitor);
        visitor.currentScope = scope.parent();
        return v;

    }
}
