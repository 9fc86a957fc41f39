// Rules of the log-parsing DSL; the listener and visitor classes beside the generated parser
// are kept in each DSL package.
parser grammar MarkupParser;

options { tokenVocab = MarkupLexer; }

file : instruction* EOF ;

instruction : (assignment | ifStatement | methodCall) SEMI? ;

codeblock : LBRACE instruction* RBRACE ;

ifStatement : If LPAREN expression RPAREN codeblock (Else codeblock)? ;

assignment : id ASSIGN expression ;

// A path a.b[1].c: the outermost id holds the first segment and each further one as a nested
// id of a single segment (the non-greedy loop leaves the dots to the outermost id).
id : ID arrayIndex? (DOT id)*? ;

arrayIndex : LBRACK NUMBER RBRACK ;

expression
    : left=expression op=(MUL | DIV | MOD) right=expression                 # opexpr
    | left=expression op=(ADD | SUB) right=expression                       # opexpr
    | left=expression op=(EQ | NEQ | GT | GTE | LT | LTE) right=expression  # opexpr
    | left=expression op=AND right=expression                               # opexpr
    | left=expression op=OR right=expression                                # opexpr
    | (methodCall | methodDef)                                              # methodexpr
    | operand                                                               # atomexpr
    | object                                                                # objectexpr
    | LPAREN expression RPAREN                                              # parenexpr
    ;

methodCall : (invoker=id DOT | LPAREN expression RPAREN DOT)? methodname=ID LPAREN parameters? RPAREN ;

operand : STRING | NUMBER | id | BOOLEAN | NULL ;

parameters : expression (COMMA expression)* ;

object : LBRACE objAssignments RBRACE ;

objAssignments : (objAssignment (COMMA objAssignment)*)? ;

objAssignment : ID COLON expression ;

methodDef : Function LPAREN (ID (COMMA ID)*)? RPAREN codeblock ;
