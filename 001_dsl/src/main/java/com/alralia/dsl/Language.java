/*
 * Turns config text into an ANTLR parse tree with the Markup lexer and parser, then runs that tree
 * against an input object with a fresh execution visitor and returns the visitor's result. compile
 * must run before execute, because execute reads the stored tree, and a later compile replaces it.
 * The ExceptionErrorUI given here goes to every visitor, so errors from all runs collect in one
 * holder. main reads a config file, stores a log line as the input's message field, runs the
 * program and prints the result as JSON.
 */
package com.alralia.dsl;

import com.alralia.dsl.MarkupParser.FileContext;
import com.alralia.dsl.constructs.Object;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Language {
	private static final Logger logger = LogManager.getLogger(Language.class);
	private FileContext tree;
	public ExceptionErrorUI erOb;

	public Language(ExceptionErrorUI erOb) {
		this.erOb=erOb;
	}
	/**
	 * Leaves erOb null, and execute passes that null on to the visitor.
	 */
	public Language() {

	}

	public void compile(String config) {
		ANTLRInputStream inputStream = new ANTLRInputStream(config);
		MarkupLexer markupLexer = new MarkupLexer(inputStream);
		CommonTokenStream commonTokenStream = new CommonTokenStream(markupLexer);
		MarkupParser parser = new MarkupParser(commonTokenStream);
		tree = parser.file();
	}

	/**
	 * Each call builds a new visitor, so scopes and doc start empty, while erOb is shared across
	 * calls.
	 */
	public Value execute(Object input) {
		return tree.accept(new MarkupParserExecutionVisitor(input,erOb));
	}

	public static void main(String[] args) {
		Language l = new Language(new ExceptionErrorUI());
		try {
			l.compile(new String(Files.readAllBytes(Paths.get("src/main/resources/exmaple.config"))));
		} catch (IOException e) {
			RuntimeException ex = new RuntimeException("Exception occured for log--: "+l.erOb.getPayload());
			logger.info(ex.initCause(e));
			// Saves only when no error is recorded yet, so an earlier exception is not
			// overwritten.
			if(l.erOb.getErFlag()==0)
			{
				l.erOb.setSaveExc(ex);
				l.erOb.setErFlag(1);
			}
			// Nothing was compiled, so there is nothing to run.
			throw ex;
		}
		String logs="10.1.171.118 logsrv.example:19011 - 2017-08-24 01:38:46 0.007 POST  /CustomerContact/endpoints/OrderNotificationService.wsdl - 500 283     -       -       -       null    [corRID::null]  [KEY::null]     [UID::-]";
		Object input = new Object();
		try {
			// On failure the error is recorded and main still goes on to execute with the input as
			// it stands.
			input.set(new Reference("message"),new Value<>(Type.STRING,logs));
		} catch (Exception e) {
			RuntimeException ex = new RuntimeException("Exception occured for log--: "+l.erOb.getPayload());
			logger.info(ex.initCause(e));
			if(l.erOb.getErFlag()==0)
			{
				l.erOb.setSaveExc(ex);
				l.erOb.setErFlag(1);
			}
			
		}
		Object obj=(Object)l.execute(input).getValue();
		System.out.println(obj.toJson());
	}
}
