/*
 * Evaluates a parsed Markup program by walking its tree: statements change a chain of Scope
 * objects, and expressions yield Value objects from literals, paths, operators, method calls,
 * object literals and method definitions. The global scope starts with doc (the output object),
 * log (the caller's input) and language (where calls with no invoker look up their method), and
 * visitFile returns doc after every instruction has run. currentScope moves into a child scope for
 * each code block and back afterwards. Failures are wrapped in a RuntimeException naming the
 * failing text, its parent's text and erOb's payload, recorded through expSet; some visitors then
 * rethrow, others continue.
 */
package com.alralia.dsl;

import com.alralia.dsl.MarkupParser.AssignmentContext;
import com.alralia.dsl.MarkupParser.AtomexprContext;
import com.alralia.dsl.MarkupParser.CodeblockContext;
import com.alralia.dsl.MarkupParser.ExpressionContext;
import com.alralia.dsl.MarkupParser.FileContext;
import com.alralia.dsl.MarkupParser.IfStatementContext;
import com.alralia.dsl.MarkupParser.MethodCallContext;
import com.alralia.dsl.MarkupParser.MethodDefContext;
import com.alralia.dsl.MarkupParser.ObjAssignmentsContext;
import com.alralia.dsl.MarkupParser.ObjectContext;
import com.alralia.dsl.MarkupParser.OpexprContext;
import com.alralia.dsl.MarkupParser.ParenexprContext;
import com.alralia.dsl.constructs.LanguageObject;
import com.alralia.dsl.constructs.Method;
import com.alralia.dsl.constructs.Object;
import com.alralia.dsl.constructs.Path;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;
import com.alralia.dsl.execute.Executor;
import com.alralia.dsl.execute.Scope;
import com.alralia.dsl.execute.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkupParserExecutionVisitor extends MarkupParserBaseVisitor<Value> {
	ExceptionErrorUI erOb;
	private final Logger logger = LogManager.getLogger(MarkupParserExecutionVisitor.class);

	Scope global;
	public Scope currentScope;

	private Executor executor = Executor.getInstance();

	protected List<Value> params;

	/**
	 * doc and log land in the global scope, since currentScope is still global here.
	 */
	public MarkupParserExecutionVisitor(Object  input, ExceptionErrorUI erOb) {
		this.erOb=erOb;
		global = new Scope();
		currentScope = global;

		currentScope.setField("doc", new Value<>(Type.OBJECT, new Object()));
		currentScope.setField("log", new Value<>(Type.OBJECT, input));
		global.setField("language", new Value<>(Type.OBJECT, new LanguageObject(erOb)));
	}

	@Override
	public Value visitAssignment(AssignmentContext ctx) {
		logger.debug(ctx.getText());
		Path path = Util.getPath(ctx.id(), erOb);
		Value value = ctx.expression().accept(this);
		try {
			currentScope.assign(path, value);
		} catch (Exception e) {
			logger.trace(e.getMessage());
			RuntimeException ex = new RuntimeException("Exception at:"+ctx.getText()+"\n at"+ctx.getParent().getText()+"----for log--: "+erOb.getPayload());
			ex.initCause(e);
			expSet(ex);
		}
		return null;
	}

	@Override
	public Value visitMethodCall(MethodCallContext ctx) {
		logger.trace(ctx.getText());
		// Arguments are evaluated left to right before the invoker is resolved, so their side
		// effects happen first.
		ArrayList<Value> params = new ArrayList<>();
		if(ctx.parameters()!=null)
		{
			ctx.parameters().expression().stream().forEach(exp -> {
				Value val = visit(exp);
				params.add(val);
			});
		}
		try {
			Value invoker = Value.NULL;
			// Invoker order: a named path resolved from the current scope, else a computed
			// expression, else the global language object.
			if (ctx.invoker != null) {
				invoker = Util.getPath(ctx.invoker, erOb).resolve(currentScope);
			} else if (ctx.expression() != null) {
					invoker = ctx.expression().accept(this);
			} else {
					invoker = new Path(erOb).add(new Reference("language")).resolve(global);
			}

			// A missing member or a member that is not a Method fails here and lands in the catch
			// below.
			Method m = (Method) invoker.getValueObject(erOb).get(new Reference(ctx.methodname.getText())).getValue();
			return m.call(this,params);
		} catch (Exception e) {
			logger.error("Exception :", e);
			RuntimeException ex = new RuntimeException("Exception at:"+ctx.getText()+"\n at"+ctx.getParent().getText()+"----for log--: "+erOb.getPayload());
			ex.initCause(e);
			expSet(ex);
			// ptype 1 is lenient: a failed call yields an empty string instead of aborting
			if(erOb.getptype()==1)
			{
				return new Value<>(Type.STRING,"");
			}
			else
			{
				throw ex;
			}
		}
		
	}

	@Override
	public Value visitOpexpr(OpexprContext ctx) {
		logger.debug(ctx.getText());
		Value left = visit(ctx.left);
		Value right = visit(ctx.right);
		String op = ctx.op.getText();
		try {
			return executor.execute(op, left, right);
		} catch (Exception e) {
			logger.trace(e.getMessage());
			RuntimeException ex = new RuntimeException("Exception at:"+ctx.getText()+"\n at"+ctx.getParent().getText()+"----for log--: "+erOb.getPayload());
			ex.initCause(e);
			expSet(ex);
			throw ex;
		}
	}

	@Override
	public Value visitParenexpr(ParenexprContext ctx) {
		logger.debug(ctx.getText());
		return visit(ctx.expression());
	}

	@Override
	public Value visitObject(ObjectContext ctx) {
		return ctx.objAssignments().accept(this);
	}

	@Override
	public Value visitObjAssignments(ObjAssignmentsContext ctx) {
		// With a HashMap a repeated key keeps its last value, and written key order is not kept.
		HashMap<String, Value> map = new HashMap<>();
		ctx.objAssignment().forEach(assign -> {
			map.put(assign.ID().getText(), assign.expression().accept(this));
		});
		return new Value<>(Type.OBJECT, new Object(map));
	}

	@Override
	public Value visitMethodDef(MethodDefContext ctx) {
		List<String> params = ctx.ID().stream().map(id -> id.getText()).collect(Collectors.toList());
		// The code block is stored unevaluated with parameter names in order, to run only when the
		// method is called.
		return new Value<>(Type.METHOD, new Method(params, ctx.codeblock()));
	}

	@Override
	public Value visitAtomexpr(AtomexprContext ctx) {
		logger.debug(ctx.getText());
		if (ctx.operand().STRING() != null) {
			String txt = ctx.operand().STRING().getText();
			// Drops the first and last characters (the quotes): the token "abc" with quotes
			// becomes abc, and any escape inside stays as written.
			return new Value<>(Type.STRING, txt.substring(1,txt.length()-1));
		} else if (ctx.operand().NUMBER() != null) {
			// Every number becomes a Double, so 3 yields 3.0.
			Double d = Double.parseDouble(ctx.operand().NUMBER().getText());
			return new Value<>(Type.NUMBER, d);
		} else if (ctx.operand().id() != null) {
			Path path = Util.getPath(ctx.operand().id(), erOb);
			try {
				return path.resolve(currentScope);
			} catch (Exception e) {
				logger.error("Exception :", e);
				RuntimeException ex = new RuntimeException("Exception at:"+ctx.getText()+"\n at"+ctx.getParent().getText()+"----for log--: "+erOb.getPayload());
				ex.initCause(e);
				expSet(ex);
			}
		} else if (ctx.operand().BOOLEAN() != null) {
			// Boolean parses "true" ignoring case as true and any other text as false.
			return new Value<>(Type.BOOLEAN, new Boolean(ctx.operand().BOOLEAN().getText()));
		}  else if(ctx.operand().NULL() != null) {
			return Value.NULL;
		}

		return Value.NULL;

	}

	@Override
	public Value visitFile(FileContext ctx) {
		logger.debug(ctx.getText());
		// Resets doc so each visit of the file starts with an empty output object.
		global.setField("doc", new Value<>(Type.OBJECT, new Object()));
		ctx.instruction().forEach(instruction -> {
			instruction.accept(this);
		});
		return global.getField("doc");
	}

	@Override
	public Value visitCodeblock(CodeblockContext ctx) {
		logger.debug(ctx.getText());
		// Each block gets a child scope, which is popped after its children run, even when one fails.
		Scope scope = currentScope = new Scope(currentScope);
		try {
			super.visitCodeblock(ctx);
		} finally {
			currentScope = scope.parent();
		}
		return Value.NULL;
	}

	@Override
	public Value visitIfStatement(IfStatementContext ctx) {
		ExpressionContext exps = ctx.expression();
		Value val = visit(exps);
		// The condition must hold a Boolean; any other value fails this cast and the exception
		// propagates.
		if ((boolean) (val.getValue())) {
			// The parent's visitCodeblock runs the branch's children directly in the current
			// scope, without the child scope pushed by visitCodeblock here.
			super.visitCodeblock(ctx.codeblock().get(0));
		} else if (ctx.Else() != null) {
			super.visitCodeblock(ctx.codeblock().get(1));
		}
		return Value.NULL;
	}

	@Override
	public Value visit(ParseTree tree) {
		return super.visit(tree);
	}


	// Keeps only the first exception raised during execution
	public void expSet(Exception e)
	{
		if(erOb.getErFlag()==0)
		{
			erOb.setSaveExc(e);
			erOb.setErFlag(1);
		}
			
	}

}
