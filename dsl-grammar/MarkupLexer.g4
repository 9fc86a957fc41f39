// Tokens of the log-parsing DSL; whitespace and newlines are skipped.
lexer grammar MarkupLexer;

If : 'if' ;
Else : 'else' ;
Function : 'function' ;
BOOLEAN : 'true' | 'false' ;
NULL : 'null' ;

EQ : '==' ;
NEQ : '!=' ;
GTE : '>=' ;
LTE : '<=' ;
GT : '>' ;
LT : '<' ;
AND : '&&' ;
OR : '||' ;
ASSIGN : '=' ;
MUL : '*' ;
DIV : '/' ;
MOD : '%' ;
ADD : '+' ;
SUB : '-' ;

LPAREN : '(' ;
RPAREN : ')' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACK : '[' ;
RBRACK : ']' ;
COMMA : ',' ;
DOT : '.' ;
COLON : ':' ;
SEMI : ';' ;

NUMBER : [0-9]+ ('.' [0-9]+)? ;
// The quotes stay in the token text; a backslash keeps the next character in the string as is.
STRING : '"' (~["\\] | '\\' .)* '"' ;
ID : [a-zA-Z_@] [a-zA-Z0-9_@]* ;

WS : [ \t\r\n]+ -> skip ;
