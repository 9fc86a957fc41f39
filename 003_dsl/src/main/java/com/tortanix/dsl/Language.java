/*
 * Reads a configuration text into a parse tree and runs that tree against an input object through
 * MarkupParserExecutionVisitor. compile must be called before execute. The main method reads a
 * config file, stores a log line under "message", executes it and prints the resulting object as
 * JSON.
 */
package com.tortanix.dsl;

import com.tortanix.dsl.constructs.Reference;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Language {

	final static Logger logger = LogManager.getLogger(Language.class);

	/**
	 * Parse tree from the most recent compile call; it stays null until compile runs, so execute
	 * dereferences null if called first.
	 */
	private MarkupParser.FileContext tree;

	public Language() {
	}

	public void compile(String config) {
		ANTLRInputStream inputStream = new ANTLRInputStream(config);
		MarkupLexer markupLexer = new MarkupLexer(inputStream);
		CommonTokenStream commonTokenStream = new CommonTokenStream(markupLexer);
		MarkupParser parser = new MarkupParser(commonTokenStream);
		tree = parser.file();

	}

	public Value execute(com.tortanix.dsl.constructs.Object input) {
		// Each call builds a fresh visitor, so no scope state carries over between runs; the
		// result is whatever visitFile returns, the "doc" object.
		return tree.accept((new MarkupParserExecutionVisitor(input)));
	}

	public static void main(String[] args) {

		Language l = new Language();
		try {
			// The path is resolved against the process working directory.
			l.compile(new String(Files.readAllBytes(Paths.get("src/main/resources/exmaple.config"))));
		} catch (IOException e) {
			logger.error("Exception:", e);
			// Nothing was compiled, so there is nothing to run.
			return;
		}
		String logs = "10.1.171.118 app-node.example:19011 - 2017-08-24 01:38:46 0.007 POST  /CustomerContact/endpoints/OrderNotificationService.wsdl - 500 283     -       -       -       null    [corRID::null]  [KEY::null]     [UID::-]";
		com.tortanix.dsl.constructs.Object input = new com.tortanix.dsl.constructs.Object();
		try {
			input.set(new Reference("message"), new Value<String>(Type.STRING, logs));
		} catch (Exception e) {
			logger.error("Exception:", e);
		}
		// The cast depends on execute returning a value that wraps an Object.
		com.tortanix.dsl.constructs.Object obj = (com.tortanix.dsl.constructs.Object) l.execute(input).getValue();
		System.out.println(obj.toJson());
	}
}
