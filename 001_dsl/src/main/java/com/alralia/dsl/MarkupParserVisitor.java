package com.alralia.dsl;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MarkupParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MarkupParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MarkupParser#file}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFile(MarkupParser.FileContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#instruction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInstruction(MarkupParser.InstructionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#codeblock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCodeblock(MarkupParser.CodeblockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#ifStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfStatement(MarkupParser.IfStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#assignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(MarkupParser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#id}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitId(MarkupParser.IdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#arrayIndex}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayIndex(MarkupParser.ArrayIndexContext ctx);
	/**
	 * Visit a parse tree produced by the {@code opexpr}
	 * labeled alternative in {@link MarkupParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOpexpr(MarkupParser.OpexprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code methodexpr}
	 * labeled alternative in {@link MarkupParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodexpr(MarkupParser.MethodexprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code atomexpr}
	 * labeled alternative in {@link MarkupParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAtomexpr(MarkupParser.AtomexprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code objectexpr}
	 * labeled alternative in {@link MarkupParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectexpr(MarkupParser.ObjectexprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code parenexpr}
	 * labeled alternative in {@link MarkupParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParenexpr(MarkupParser.ParenexprContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#methodCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodCall(MarkupParser.MethodCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#operand}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperand(MarkupParser.OperandContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#parameters}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameters(MarkupParser.ParametersContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#object}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObject(MarkupParser.ObjectContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#objAssignments}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjAssignments(MarkupParser.ObjAssignmentsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#objAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjAssignment(MarkupParser.ObjAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link MarkupParser#methodDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodDef(MarkupParser.MethodDefContext ctx);
}
