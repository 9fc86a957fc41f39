package com.tortanix.dsl;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MarkupParser}.
 */
public interface MarkupParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link MarkupParser#file}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFile(MarkupParser.FileContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#file}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFile(MarkupParser.FileContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#instruction}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInstruction(MarkupParser.InstructionContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#instruction}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInstruction(MarkupParser.InstructionContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#codeblock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCodeblock(MarkupParser.CodeblockContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#codeblock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCodeblock(MarkupParser.CodeblockContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#ifStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIfStatement(MarkupParser.IfStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#ifStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIfStatement(MarkupParser.IfStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAssignment(MarkupParser.AssignmentContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAssignment(MarkupParser.AssignmentContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterId(MarkupParser.IdContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#id}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitId(MarkupParser.IdContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#arrayIndex}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterArrayIndex(MarkupParser.ArrayIndexContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#arrayIndex}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitArrayIndex(MarkupParser.ArrayIndexContext ctx);

	/**
	 * Enter a parse tree produced by the {@code opexpr} labeled alternative in
	 * {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterOpexpr(MarkupParser.OpexprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code opexpr} labeled alternative in
	 * {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitOpexpr(MarkupParser.OpexprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code methodexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMethodexpr(MarkupParser.MethodexprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code methodexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMethodexpr(MarkupParser.MethodexprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code atomexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAtomexpr(MarkupParser.AtomexprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code atomexpr} labeled alternative in
	 * {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAtomexpr(MarkupParser.AtomexprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code objectexpr} labeled
	 * alternative in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterObjectexpr(MarkupParser.ObjectexprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code objectexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitObjectexpr(MarkupParser.ObjectexprContext ctx);

	/**
	 * Enter a parse tree produced by the {@code parenexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParenexpr(MarkupParser.ParenexprContext ctx);

	/**
	 * Exit a parse tree produced by the {@code parenexpr} labeled alternative
	 * in {@link MarkupParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParenexpr(MarkupParser.ParenexprContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#methodCall}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMethodCall(MarkupParser.MethodCallContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#methodCall}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMethodCall(MarkupParser.MethodCallContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#operand}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterOperand(MarkupParser.OperandContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#operand}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitOperand(MarkupParser.OperandContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#parameters}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParameters(MarkupParser.ParametersContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#parameters}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParameters(MarkupParser.ParametersContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#object}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterObject(MarkupParser.ObjectContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#object}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitObject(MarkupParser.ObjectContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#objAssignments}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterObjAssignments(MarkupParser.ObjAssignmentsContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#objAssignments}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitObjAssignments(MarkupParser.ObjAssignmentsContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#objAssignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterObjAssignment(MarkupParser.ObjAssignmentContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#objAssignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitObjAssignment(MarkupParser.ObjAssignmentContext ctx);

	/**
	 * Enter a parse tree produced by {@link MarkupParser#methodDef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMethodDef(MarkupParser.MethodDefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MarkupParser#methodDef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMethodDef(MarkupParser.MethodDefContext ctx);
}
