/*
 * Interprets a parsed markup program by walking its tree. Expressions become Value results, and
 * assignments and if statements change variables in a chain of Scope objects. The global scope
 * starts with "doc" (an empty object), "log" (the caller's input) and "language" (a
 * LanguageObject), and visitFile returns "doc" after running every top-level instruction in order.
 * Code blocks push a child scope and pop it on the way out. Failures from scope, operator and call
 * handling are rethrown as RuntimeException with the node's text and its parent's text.
 */
package com.tortanix.dsl;

import com.tortanix.dsl.constructs.LanguageObject;
import com.tortanix.dsl.constructs.Method;
import com.tortanix.dsl.constructs.Path;
import com.tortanix.dsl.constructs.Reference;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;
import com.tortanix.dsl.execute.Executor;
import com.tortanix.dsl.execute.Scope;
import com.tortanix.dsl.execute.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkupParserExecutionVisitor extends MarkupParserBaseVisitor<Value> {
	final Logger logger = LogManager.getLogger(MarkupParserExecutionVisitor.class);
	Scope global;
	/**
	 * Innermost scope: lookups and assignments use it, and visitCodeblock swaps it for a child and
	 * restores the parent afterwards.
	 */
	public Scope currentScope;
	private Executor executor = Executor.getInstance();
	protected List<Value> params;

	public MarkupParserExecutionVisitor(
			com.tortanix.dsl.constructs.Object input) {
		super();
		this.global = new Scope();
		currentScope = global;

		currentScope.setField("doc", new Value<com.tortanix.dsl.constructs.Object>(Type.OBJECT,
				new com.tortanix.dsl.constructs.Object()));

		currentScope.setField("log", new Value<com.tortanix.dsl.constructs.Object>(Type.OBJECT,
				input));

		// Calls that have neither an invoker path nor an invoker expression look their method up
		// on this object.
		global.setField("language", new Value<LanguageObject>(Type.OBJECT,
				new LanguageObject()));

	}

	@Override
	public Value visitAssignment(MarkupParser.AssignmentContext ctx) {
		logger.debug(ctx.getText());
		Path path = Util.getPath(ctx.id());
		// The right side is evaluated before the path is assigned, so it sees the old value of the
		// target.
		Value value = ctx.expression().accept(this);
		try {
			currentScope.assign(path, value);
		} catch (Exception e) {
			logger.trace(e.getMessage());
			RuntimeException ex = new RuntimeException(
					"Exception at:" + ctx.getText() + "\n at" + ctx.getParent().getText());
			ex.initCause(e);
			throw ex;
		}
		return null;
	}

	@Override
	public Value visitMethodCall(MarkupParser.MethodCallContext ctx) {
		logger.trace(ctx.getText());

		// Arguments are evaluated left to right before the invoker is resolved.
		ArrayList<Value> params = new ArrayList<Value>();
		if (ctx.parameters() != null) {
			ctx.parameters().expression().stream().forEach(exp -> {
				Value val = visit(exp);
				params.add(val);
			});
		}

		// The invoker is chosen in this order: a named path resolved in the current scope, then an
		// expression result, then the global "language" object.
		try {
			Value invoker = Value.NULL;
			if (ctx.invoker != null) {
				invoker = Util.getPath(ctx.invoker).resolve(currentScope);
			} else if (ctx.expression() != null) {
				invoker = ctx.expression().accept(this);
			} else {
				invoker = (new Path()).add(new Reference("language")).resolve(global);
			}
			// The method name is looked up on the invoker's object; a missing entry or a
			// non-Method value fails here and is wrapped below.
			Method m = (Method) invoker.getValueObject().get(new Reference(ctx.methodname.getText())).getValue();
			return m.call(this, params);
		} catch (Exception e) {
			logger.error("Exception:", e);
			RuntimeException ex = new RuntimeException(
					"Exception at:" + ctx.getText() + "\n at" + ctx.getParent().getText());
			ex.initCause(e);
			throw ex;

		}

	}

	@Override
	public Value visitOpexpr(MarkupParser.OpexprContext ctx) {
		logger.debug(ctx.getText());
		// Both operands are always evaluated before the operator runs, so nothing short-circuits.
		Value left = visit(ctx.left);
		Value right = visit(ctx.right);
		String op = ctx.op.getText();
		try {
			return executor.execute(op, left, right);

		} catch (Exception e) {
			logger.trace(e.getMessage());
			RuntimeException ex = new RuntimeException(
					"Exception at:" + ctx.getText() + "\n at" + ctx.getParent().getText());
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public Value visitParenexpr(MarkupParser.ParenexprContext ctx) {
		logger.debug(ctx.getText());
		return visit(ctx.expression());

	}

	@Override
	public Value visitObject(MarkupParser.ObjectContext ctx) {
		return ctx.objAssignments().accept(this);
	}

	@Override
	public Value visitObjAssignments(MarkupParser.ObjAssignmentsContext ctx) {
		HashMap<String, Value> map = new HashMap<String, Value>();

		ctx.objAssignment().forEach(assign -> {
			// The entries go into a HashMap, so a repeated key keeps the last expression's value
			// and entry order is not kept.
			map.put(assign.ID().getText(), assign.expression().accept(this));
		});
		return new Value<com.tortanix.dsl.constructs.Object>(Type.OBJECT,
				new com.tortanix.dsl.constructs.Object(map));
	}

	@Override
	public Value visitMethodDef(MarkupParser.MethodDefContext ctx) {
		List<String> params = ctx.ID().stream().map(id -> {
			return id.getText();
		}).collect(Collectors.toList());

		// Only the parameter names and the block are captured here; the body runs when the Method
		// is called.
		return new Value<Method>(Type.METHOD, new Method(params, ctx.codeblock()));

	}

	@Override
	public Value visitAtomexpr(MarkupParser.AtomexprContext ctx) {
		logger.debug(ctx.getText());

		if (ctx.operand().STRING() != null) {
			String txt = ctx.operand().STRING().getText();
			// Drops the first and last characters, the quotes: a four-character token such as "ab"
			// yields ab, and a two-character token yields an empty string.
			return new Value<String>(Type.STRING, txt.substring(1, txt.length() - 1));

		} else if (ctx.operand().NUMBER() != null) {
			// Every number becomes a Double, so 3 is stored as 3.0.
			Double d = Double.parseDouble(ctx.operand().NUMBER().getText());
			return new Value<Double>(Type.NUMBER, d);

		} else if (ctx.operand().id() != null) {
			Path path = Util.getPath(ctx.operand().id());
			try {

				return path.resolve(currentScope);

			} catch (Exception e) {
				logger.error("Exception :", e);
				RuntimeException ex = new RuntimeException(
						"Exception at:" + ctx.getText() + "\n at" + ctx.getParent().getText());
				ex.initCause(e);
				throw ex;
			}
		} else if (ctx.operand().BOOLEAN() != null) {
			// Boolean(String) gives true only for "true", ignoring case.
			return new Value<Boolean>(Type.BOOLEAN, new Boolean(ctx.operand().BOOLEAN().getText()));

		} else if (ctx.operand().NULL() != null) {
			return Value.NULL;
		} else
			return Value.NULL;
	}

	@Override
	public Value visitFile(MarkupParser.FileContext ctx) {
		logger.debug(ctx.getText());

		// "doc" is replaced before the instructions run, so each visit starts from an empty output
		// object.
		global.setField("doc", new Value<com.tortanix.dsl.constructs.Object>(Type.OBJECT,
				new com.tortanix.dsl.constructs.Object()));
		ctx.instruction().stream().forEach(instruction -> {
			instruction.accept(this);
		});
		return global.getField("doc");
	}

	@Override
	public Value visitCodeblock(MarkupParser.CodeblockContext ctx) {
		logger.debug(ctx.getText());
		currentScope = new Scope(currentScope);
		super.visitCodeblock(ctx);
		currentScope = currentScope.parent();
		return Value.NULL;
	}

	@Override
	public Value visitIfStatement(MarkupParser.IfStatementContext ctx) {
		MarkupParser.ExpressionContext exps = ctx.expression();
		Value val = visit(exps);
		// The condition must evaluate to a Boolean; any other value fails this cast.
		if ((Boolean) val.getValue()) {
			// The branch calls the base visitCodeblock directly, skipping the override, so no
			// child scope is pushed and assignments inside the branch change the enclosing scope.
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

}
