package org.talend.maplang.mql.interpreter.impl.json.parser;

/**
 * Token kinds and lexical states of the JSON lexer. The ordinal of each token type is the kind
 * number used by the tables of {@link JSONLexer}: the order must not change. The UNUSED_* slots
 * are kinds the lexer never produces.
 */
public interface JSONConstants {

	enum TokenType {
		EOF, // 0
		SLASH, // 1
		MINUS, // 2
		STAR, // 3
		PLUS, // 4
		PERCENT, // 5
		LPAREN, // 6
		RPAREN, // 7
		LBRACE, // 8
		RBRACE, // 9
		LBRACKET, // 10
		RBRACKET, // 11
		COLON, // 12
		COMMA, // 13
		/**
		 * The unused slots keep later kinds at their numbers; removing one would shift every kind
		 * after it.
		 */
		UNUSED_14, // 14
		UNUSED_15, // 15
		DOT, // 16
		SEMICOLON, // 17
		UNUSED_18, // 18
		AMPERSAND, // 19
		HASH, // 20
		LT, // 21
		GT, // 22
		LE, // 23
		GE, // 24
		ASSIGN, // 25
		EQ, // 26
		NE, // 27
		NOT, // 28
		OR, // 29
		AND, // 30
		UNUSED_31, // 31
		UNUSED_32, // 32
		UNUSED_33, // 33
		UNUSED_34, // 34
		UNUSED_35, // 35
		/**
		 * The lexer skips these kinds between tokens, so the parser never sees them.
		 */
		SINGLE_LINE_COMMENT, // 36
		MULTI_LINE_COMMENT, // 37
		HASH_COMMENT, // 38
		WHITESPACE, // 39
		NEWLINE, // 40
		UNUSED_41, // 41
		UNUSED_42, // 42
		UNUSED_43, // 43
		INTEGER, // 44
		DECIMAL, // 45
		TRUE, // 46
		FALSE, // 47
		NULL, // 48
		UNUSED_49, // 49
		UNUSED_50, // 50
		EMPTY_SQ_STRING, // 51
		EMPTY_DQ_STRING, // 52
		UNUSED_53, // 53
		UNUSED_54, // 54
		SQ_STRING, // 55
		DQ_STRING, // 56
		IDENTIFIER, // 57
		INVALID // 58, only for InvalidToken
	}

	/**
	 * There is a single lexical state, so the lexer never switches state.
	 */
	enum LexicalState {
		MAPLANG
	}
}
