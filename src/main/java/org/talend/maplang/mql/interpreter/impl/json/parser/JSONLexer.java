/*
 * Splits a character sequence or reader into tokens by running a table-driven nondeterministic
 * automaton over the input. getNextToken pulls tokens from nextToken, which asks the FileLineMap
 * to begin a token, runs moveNfa_MAPLANG from start state 6 to find the longest match, pushes back
 * the characters read past that match, and builds a Token from the matched kind and position. Each
 * automaton state is a static function stored in NFA_FUNCTIONS_MAPLANG that marks successor states
 * in a shared BitSet and reports a kind when it accepts. Kinds in skipSet are dropped, characters
 * no state accepts are gathered into one InvalidToken, and returned tokens are chained through
 * their previous and next links.
 */
package org.talend.maplang.mql.interpreter.impl.json.parser;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * Kind numbers double as TokenType ordinals: fillToken indexes TokenType.values() with the matched
 * kind, and instantiateToken reads the kind back from the ordinal.
 */
@SuppressWarnings("unused")
public class JSONLexer implements JSONConstants
{
   // Logger
   private static final Logger LOGGER = Logger.getLogger("JSONParser");

   /**
    * Gates the state-switch log message in switchTo; it starts false.
    */
   private boolean trace_enabled = false;

   /** Input stream. */
   org.talend.maplang.mql.interpreter.impl.json.parser.FileLineMap input_stream;

   /**
    * Name of the source, kept in step with the FileLineMap by setInputSource and passed to every
    * InvalidToken.
    */
   private String inputSource = "input";

   public String getInputSource()
   {
      return inputSource;
   }

   public void setInputSource(String inputSource)
   {
      this.inputSource = inputSource;
      // The FileLineMap keeps its own copy of the name, so both are updated; every constructor
      // sets input_stream, so it is present here.
      this.input_stream.setInputSource(inputSource);
   }

   /** Constructor. */
   public JSONLexer(CharSequence dsql)
   {
      this("input", dsql);
   }

   /** Constructor. */
   public JSONLexer(String inputSource, CharSequence dsql)
   {
      this(inputSource, dsql, LexicalState.MAPLANG, 1, 1);
   }

   /** Constructor. */
   public JSONLexer(String inputSource, CharSequence dsql, LexicalState lexState, int line, int column)
   {
      this.inputSource = inputSource;
      input_stream = new org.talend.maplang.mql.interpreter.impl.json.parser.FileLineMap(inputSource, dsql, line, column);
      // lexicalState already starts as MAPLANG, so this switch only changes anything when another
      // state is passed.
      switchTo(lexState);
   }

   /** Constructor. */
   public JSONLexer(java.io.Reader dsql)
   {
      // Same defaults as the CharSequence constructor, but reading from a Reader.
      this("input", dsql, LexicalState.MAPLANG, 1, 1);
   }

   /** Constructor. */
   public JSONLexer(String inputSource, java.io.Reader dsql)
   {
      this(inputSource, dsql, LexicalState.MAPLANG, 1, 1);
   }

   /** Constructor. */
   public JSONLexer(String inputSource, java.io.Reader dsql, LexicalState lexState, int line, int column)
   {
      this.inputSource = inputSource;
      // Same as the CharSequence form, except the FileLineMap reads from the Reader.
      input_stream = new org.talend.maplang.mql.interpreter.impl.json.parser.FileLineMap(inputSource, dsql, line, column);
      switchTo(lexState);
   }

   public final void backup(int amount)
   {
      // nextToken uses the same call to give back characters read past the longest match.
      input_stream.backup(amount);
   }

   /**
    * Selects which automaton nextToken runs; the switch in nextToken handles MAPLANG and no other
    * state.
    */
   LexicalState lexicalState = LexicalState.MAPLANG;
   /**
    * Collects consecutive characters no state accepted; non-null from the first such character
    * until getNextToken hands it out.
    */
   private InvalidToken invalidToken;
   /**
    * Last token returned by getNextToken, used to link each new token to its predecessor.
    */
   private Token previousToken;
   /**
    * Offset, counted from the token's first character, of the last character of the longest match
    * found by moveNfa_MAPLANG.
    */
   private int matchedPos;

   /**
    * Characters examined in the current automaton run, counting the one from beginToken; with
    * matchedPos it gives how many to push back.
    */
   private int charsRead;
   /**
    * Kind of the longest match, or 0x7fffffff while nothing has matched; also the index into
    * TokenType.values() in fillToken.
    */
   private int matchedKind;
   private int kind;

   // Current token.
   private Token matchedToken;
   private TokenType matchedType;

   /**
    * Switch the JSONLexer to another state.
    * 
    * @param newState
    *           the state to switch to.
    *
    * @return true if the new state is different from the current state before
    *         switching, false if no change happened.
    */
   public boolean switchTo(LexicalState newState)
   {
      LexicalState oldState = lexicalState;
      if (oldState != newState)
      {
         if (trace_enabled) LOGGER.info("Switching from lexical state " + oldState + " to " + newState);
         lexicalState = newState;
         return true;
      }
      else return false;
   }

   /**
    * Get the next Token.
    * 
    * @return the next built token.
    */
   public Token getNextToken()
   {
      // Calls nextToken again while it returns an InvalidToken; each such call appends the bad
      // character to the same pending invalidToken, so a run of bad characters becomes one token.
      Token t = null;
      do
      {
         t = nextToken();
      }
      while (t instanceof InvalidToken);

      // When bad characters came before the valid token t, the pending InvalidToken is returned
      // first with t linked after it, and invalidToken is cleared so the next run of bad
      // characters starts a new token.
      if (invalidToken != null)
      {
         invalidToken.setNextToken(t);
         t.setPreviousToken(invalidToken);
         Token it = invalidToken;
         invalidToken = null;
         return it;
      }

      // Normal path: link t after the last returned token, then remember t for the next call; the
      // first token gets a null predecessor.
      t.setPreviousToken(previousToken);
      if (previousToken != null) previousToken.setNextToken(t);
      previousToken = t;
      return t;
   }

   /**
    * Add escape characters to a String in order to be parsed safely.
    */
   public static String addEscapes(String s)
   {
      return ParseException.addEscapes(s);
   }

   /**
    * Restarts lexing just after root: moves the input to root's end line and column, steps one
    * character past it, and clears root's next links so tokens lexed after root drop out of the
    * chain. A null newState keeps the current lexical state.
    */
   void reset(Token root, LexicalState newState)
   {
      input_stream.goTo(root.getEndLine(), root.getEndColumn());
      input_stream.forward(1);
      root.setNext(null);
      root.setNextToken(null);
      if (newState != null) switchTo(newState);
   }

   void reset(Token root)
   {
      reset(root, null);
   }

   FileLineMap getFileLineMap()
   {
      return input_stream;
   }

   /**
    * Working sets of automaton state numbers: currentStates holds the states active for the
    * current character, nextStates collects the states the state functions mark for the following
    * one. Both are reused for every token and cleared at each step.
    */
   private BitSet nextStates = new BitSet();
   private BitSet currentStates = new BitSet();

   /**
    * Bit masks indexed by kind: tokenSet and specialSet select the kinds that become Token
    * objects, and skipSet the kinds nextToken discards before scanning on.
    */
   private static final BitSet tokenSet = BitSet.valueOf(new long[] { 259502338488352767L });
   private static final BitSet specialSet = BitSet.valueOf(new long[] { 0b0L });
   private static final BitSet skipSet = BitSet.valueOf(new long[] { 2130303778816L });

   /**
    * Code point under examination; set by beginToken, then by each readChar in moveNfa_MAPLANG,
    * and used to name an invalid character.
    */
   private int curChar;

   /** Builds the end-of-file token. */
   private Token generateEOF()
   {
      // fillToken takes the type from TokenType.values()[0], not from matchedType, so kind 0 is
      // what decides the end-of-file token's type.
      matchedKind = 0;
      matchedType = TokenType.EOF;
      Token t = fillToken();
      tokenLexicalActions();
      return t;
   }

   /**
    * Get the next Token.
    * 
    * @return the next token.
    */
   private Token nextToken()
   {
      // Cleared once; it stays null through skipped matches because instantiateToken only runs for
      // kinds in tokenSet or specialSet.
      matchedToken = null;
      do
      {
         // Get the next character
         curChar = input_stream.beginToken();

         // A result of -1 from beginToken is taken as end of input and turned into the end-of-file
         // token.
         if (curChar == -1)
         {
            return generateEOF();
         }

         switch (lexicalState)
         {

         case MAPLANG:
            // 0x7fffffff is the no-match sentinel; moveNfa_MAPLANG replaces it only when some
            // state accepts.
            matchedKind = 0x7fffffff;
            matchedType = null;
            matchedPos = 0;
            moveNfa_MAPLANG();
            break;
         }

         if (matchedKind != 0x7fffffff)
         {
            // Characters read past the match are pushed back. For 123 followed by a space, states
            // 7 and 230 accept at offsets 0, 1 and 2, the space ends the run with charsRead 4, so
            // backup is 4 - 2 - 1 = 1 and the space is lexed next. If input ends right after 12,
            // readChar fails before charsRead is counted, giving 2 - 1 - 1 = 0.
            int backup = charsRead - matchedPos - 1;
            input_stream.backup(backup);
            // Only kinds in tokenSet or specialSet produce a Token; other matched kinds leave
            // matchedToken null.
            if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) instantiateToken();
            tokenLexicalActions();

            if (matchedToken != null) break;

            // Skipped kinds restart the loop at the next character, so their text never reaches
            // the caller.
            if (skipSet.get(matchedKind)) continue;
         }
         else
         {
            // No state accepted: rewind to just after the first character so the image holds that
            // one character, and read its code point back from the image for the invalid token.
            input_stream.backup(charsRead - 1);
            curChar = input_stream.getImage().codePointAt(0);
         }
         // The returned InvalidToken makes getNextToken call nextToken again.
         matchedToken = handleInvalidChar(curChar);
         break;
      }
      while (true);
      return matchedToken;
   }

   /**
    * Adds one unmatched character to the pending InvalidToken, starting it at that character's
    * position when none is pending. Positions come from the input's end line and column, which
    * after the backup in nextToken point at that single character, so the token spans from the
    * first to the last bad character.
    */
   private InvalidToken handleInvalidChar(int invalidChar)
   {
      int line = input_stream.getEndLine();
      int column = input_stream.getEndColumn();
      // Built from a code-point array, so a code point above the Basic Multilingual Plane stays
      // whole as two chars.
      String curInvalidChar = new String(new int[] { invalidChar }, 0, 1);
      if (invalidToken == null)
      {
         invalidToken = new InvalidToken(curInvalidChar, inputSource);
         invalidToken.setBeginLine(line);
         invalidToken.setBeginColumn(column);
      }
      else invalidToken.setImage(invalidToken.getImage() + curInvalidChar);
      invalidToken.setEndLine(line);
      invalidToken.setEndColumn(column);
      return invalidToken;
   }

   private void instantiateToken()
   {
      // The kind is read back from the built token's type ordinal, so the specialSet test below
      // uses the type the token actually carries; setUnparsed marks tokens whose kind is in
      // specialSet.
      matchedToken = fillToken();
      matchedKind = matchedToken.getType().ordinal();
      matchedToken.setUnparsed(specialSet.get(matchedKind));
   }

   /**
    * Per-kind hook run after each match; its switch has only a default branch, so it changes
    * nothing for any kind.
    */
   private void tokenLexicalActions()
   {
      switch (matchedKind)
      {
      default:
         break;
      }
   }

   /**
    * Builds a token from the input's current image and begin and end positions; the type is
    * TokenType.values()[matchedKind], so matchedKind must be a valid TokenType ordinal.
    */
   private Token fillToken()
   {
      String curTokenImage = input_stream.getImage();
      int beginLine = input_stream.getBeginLine();
      int beginColumn = input_stream.getBeginColumn();
      int endLine = input_stream.getEndLine();
      int endColumn = input_stream.getEndColumn();
      TokenType type = TokenType.values()[matchedKind];
      Token t = Token.newToken(type, curTokenImage, this);

      t.setBeginLine(beginLine);
      t.setEndLine(endLine);
      t.setBeginColumn(beginColumn);
      t.setEndColumn(endColumn);
      return t;
   }

   /**
    * Each state function gets the current code point and the set to fill for the next step, marks
    * the states that may follow, and returns a kind when the state accepts with this character, or
    * 0x7fffffff when it does not; moveNfa_MAPLANG keeps the smallest kind returned. Here a sign or
    * digit leads into the digit loop of state 159, with no kind returned.
    */
   static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case '-':
      case '+':
         nextStates.set(159);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9')) nextStates.set(159);
         break;
      }
      return kind;
   }

   /**
    * A digit loops back to state 1 and E or e moves on to state 8, which takes an optional sign
    * and digits in state 284; none of these states returns a kind.
    */
   static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case 'E':
      case 'e':
         nextStates.set(8);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9')) nextStates.set((int) 1);
         break;
      }
      return kind;
   }

   /**
    * Entered after E or e in a number: a sign moves to state 360 without accepting, while a digit
    * also accepts kind 0x2d, so the exponent needs a digit before it can end. For 1e+5 the + gives
    * no kind and the 5 does.
    */
   static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case '-':
      case '+':
         nextStates.set(360);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9'))
         {
            nextStates.set(360);
            kind = 0x2d;
         }
         break;
      }
      return kind;
   }

   /**
    * Entered after a leading minus: 1 to 9 continue in the digit loop of state 230 and 0 in the
    * zero loop of state 272, both accepting kind 0x2c, so -7 is matched as one token of kind 0x2c
    * rather than a minus of kind 0x2 followed by 7.
    */
   static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9'))
      {
         nextStates.set(230);
         kind = 0x2c;
      }
      else if (curChar == '0')
      {
         nextStates.set(272);
         kind = 0x2c;
      }
      return kind;
   }

   /**
    * Fraction digits after the point: each digit accepts kind 0x2d and loops, and E or e leads to
    * the exponent state 2, so 1.5 ends at kind 0x2d while 1.5e3 carries on.
    */
   static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case 'E':
      case 'e':
         nextStates.set(2);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9'))
         {
            nextStates.set(4);
            kind = 0x2d;
         }
         break;
      }
      return kind;
   }

   /**
    * Body of a line begun by two slashes: any code point other than 10, 12 or 13 stays here, and
    * one of those line breaks accepts kind 0x24, so the match includes the line break.
    */
   static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 10 || curChar == 12 || curChar == 13)
         kind = 0x24;
      else if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 1114111)) nextStates.set(5);
      return kind;
   }

   /**
    * Start state, activated for the first character of every token. Single-character punctuation
    * returns its kind at once; characters that may begin longer tokens mark the states that
    * continue them, and several also return a kind of their own so the one-character form still
    * matches when nothing longer follows.
    */
   static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case '{':
         if (('{' == curChar)) kind = 0x8;
         break;

      case '|':
         if ('|' == curChar) nextStates.set(42);
         break;

      case '}':
         if (('}' == curChar)) kind = 0x9;
         break;

      case ')':
         if ((')' == curChar)) kind = 0x7;
         break;

      case ',':
         if ((',' == curChar)) kind = 0xd;
         break;

      case '[':
         if (('[' == curChar)) kind = 0xa;
         break;

      case '%':
         if (('%' == curChar)) kind = 0x5;
         break;

      case '\n':
      case '\f':
      case '\r':
         kind = 0x28;
         break;

      case '.':
         if (('.' == curChar)) kind = 0x10;
         break;

      case '\t':
      case ' ':
         kind = 0x27;
         break;

      case '(':
         if (('(' == curChar)) kind = 0x6;
         break;

      case ']':
         if ((']' == curChar)) kind = 0xb;
         break;

      case '+':
         if (('+' == curChar)) kind = 0x4;
         break;

      case ';':
         if ((';' == curChar)) kind = 0x11;
         break;

      case ':':
         if ((':' == curChar)) kind = 0xc;
         break;

      case '*':
         if (('*' == curChar)) kind = 0x3;
         break;

      case '<':
         nextStates.set(320);
         kind = 0x15;
         break;

      case '!':
         nextStates.set(382);
         kind = 0x1c;
         break;

      default:
         // The first slash check starts a block comment through state 368; the inner switch below
         // adds state 289 for a line comment and kind 0x1 for the lone slash, so one slash feeds
         // three paths.
         if ('/' == curChar)
            nextStates.set(368);
         else if ((curChar >= '0' && curChar <= '9') || (curChar >= 'A' && curChar <= 'Z') || (curChar >= 'a' && curChar <= 'z'))
         {
            nextStates.set(177);
            kind = 0x39;
         }
         switch (curChar)
         {

         // The paths t-r-u-e, f-a-l-s-e and n-u-l-l accept either case at each step, through
         // states 323, 310, 40; 349, 298, 341, 330; and 326, 163, 26. At TRUE, state 40 returns
         // 0x2e and state 177 returns 0x39 at the same offset, and 0x2e wins; trueX goes one
         // further only through 177, so it ends as kind 0x39.
         case 't':
         case 'T':
            nextStates.set(323);
            break;

         case 'f':
         case 'F':
            nextStates.set(349);
            break;

         case 'n':
         case 'N':
            nextStates.set(326);
            break;

         case '>':
            nextStates.set(21);
            kind = 0x16;
            break;

         case '&':
            nextStates.set(156);
            kind = 0x13;
            break;

         // A leading 0 loops on zeros in state 272 with kind 0x2c and, through state 13, may go on
         // to a point or exponent; state 13 itself returns no kind.
         case '0':
            nextStates.set(13);
            nextStates.set(272);
            kind = 0x2c;
            break;

         // A minus alone is kind 0x2; states 17 and 3 let it begin a negative number.
         case '-':
            nextStates.set(17);
            nextStates.set(3);
            kind = 0x2;
            break;

         case '/':
            nextStates.set(289);
            kind = 0x1;
            break;

         // A single quote starts a quoted string in state 12 and, through state 150, the two-quote
         // form of kind 0x33; the double quote below works the same way with states 16 and 293 and
         // kind 0x34.
         case '\'':
            nextStates.set(12);
            nextStates.set(150);
            break;

         case '=':
            nextStates.set(147);
            kind = 0x19;
            break;

         case '"':
            nextStates.set(16);
            nextStates.set(293);
            break;

         case '#':
            nextStates.set(18);
            kind = 0x14;
            break;

         // 1 to 9 start both the integer loop of state 230 with kind 0x2c and state 7, which can
         // go on to a point or exponent.
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
            nextStates.set(7);
            nextStates.set(230);
            kind = 0x2c;
            break;

         default:
            break;
         }
         break;
      }
      return kind;
   }

   /**
    * Integer part of a number that may grow a fraction or exponent: digits loop, a point moves to
    * state 74 and E or e to state 2. It never returns a kind; state 230, set alongside it, accepts
    * the plain integer.
    */
   static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('.' == curChar))
         nextStates.set(74);
      else if ((curChar >= '0' && curChar <= '9')) nextStates.set(7);
      else if (('E' == curChar || 'e' == curChar)) nextStates.set(2);
      return kind;
   }

   /**
    * Exponent of the state 1 path: an optional sign or a digit moves into the digit loop of state
    * 284, with no kind returned.
    */
   static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case '-':
      case '+':
         nextStates.set(284);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9')) nextStates.set(284);
         break;
      }
      return kind;
   }

   /**
    * Like state 3 but also takes a minus, which moves to state 3; a first digit accepts kind 0x2c
    * through state 230 or the zero loop of state 272.
    */
   static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9'))
      {
         nextStates.set(230);
         kind = 0x2c;
      }
      else if (curChar == '0')
      {
         nextStates.set(272);
         kind = 0x2c;
      }
      else if ((0x2d == curChar)) nextStates.set(3);
      return kind;
   }

   static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      // A star starts the closing check, and any other character keeps this state alive. A closing
      // sequence that is not completed returns here from state 180.
      if (('*' == curChar)) nextStates.set(180);
      else if ((curChar >= 0 && curChar <= 1114111)) nextStates.set(10);
      return kind;
   }

   /**
    * Starts the number paths that allow a fraction: 1 to 9 go to state 7, 0 to state 13 and a
    * minus to state 17; none returns a kind.
    */
   static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9'))
         nextStates.set(7);
      else if (curChar == '0')
         nextStates.set(13);
      else if ((0x2d == curChar)) nextStates.set(17);
      return kind;
   }

   /**
    * First character inside a single-quoted string: anything but codes 10, 12, 13, 39 and 92 moves
    * to the body state 15, and 92 moves to state 372, which checks the following character.
    * Excluding 10, 12 and 13 keeps such a string from crossing a line break.
    */
   static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 38)
         || (curChar >= 40 && curChar <= 91) || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(15);
      else if (curChar == 92) nextStates.set(372);
      return kind;
   }

   /**
    * After a leading zero: more zeros stay here, a point goes to the fraction state 74 and E or e
    * to state 2. For 0.5 the path is 6, 13, 74, 4, with kind 0x2d accepted at the 5.
    */
   static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar == '0'))
         nextStates.set(13);
      else if (('.' == curChar)) nextStates.set(74);
      else if (('E' == curChar || 'e' == curChar)) nextStates.set(2);
      return kind;
   }

   /**
    * Exponent start for state 37: a sign or digit moves to the digit loop of state 385, with no
    * kind returned.
    */
   static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      switch (curChar)
      {

      case '-':
      case '+':
         nextStates.set(385);
         return kind;

      default:
         if ((curChar >= '0' && curChar <= '9')) nextStates.set(385);
         break;
      }
      return kind;
   }

   /**
    * Body of a single-quoted string: the same characters as state 12 keep it going, 92 hands over
    * to state 372, and 0x27 ends it with kind 0x37. For 'ab' the active states run 6, then 12 and
    * 150, then 15, 15, and the accept comes at the closing character, offset 3.
    */
   static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 38)
         || (curChar >= 40 && curChar <= 91) || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(15);
      else if (curChar == 92)
         nextStates.set(372);
      else if ((0x27 == curChar)) kind = 0x37;
      return kind;
   }

   /**
    * First character of a double-quoted string, with code 34 excluded where state 12 excludes 39;
    * 92 goes to state 273 and other allowed characters to the body state 19.
    */
   static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 33)
         || (curChar >= 35 && curChar <= 91) || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(19);
      else if (curChar == 92) nextStates.set(273);
      return kind;
   }

   /**
    * After a minus on the path that allows a fraction: 1 to 9 go to state 7 and 0 to state 13,
    * without a kind, so -1.5 reaches kind 0x2d through states 74 and 4.
    */
   static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9'))
         nextStates.set(7);
      else if (curChar == '0') nextStates.set(13);
      return kind;
   }

   /**
    * Body of a comment begun by #: other code points loop here and a line break (10, 12 or 13)
    * accepts kind 0x26, so the break is part of the match.
    */
   static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 1114111))
         nextStates.set(18);
      else if (curChar == 10 || curChar == 12 || curChar == 13) kind = 0x26;
      return kind;
   }

   /**
    * Body of a double-quoted string: allowed characters loop, 0x22 ends it with kind 0x38 and 92
    * passes to state 273.
    */
   static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 33)
         || (curChar >= 35 && curChar <= 91) || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(19);
      else if (curChar == 92)
         nextStates.set(273);
      else if ((0x22 == curChar)) kind = 0x38;
      return kind;
   }

   static int NFA_MAPLANG_20(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ('<' == curChar) nextStates.set(320);
      return kind;
   }

   /**
    * After >, an = makes the two-character form of kind 0x18; without it the > matched by state 6
    * with kind 0x16 stands.
    */
   static int NFA_MAPLANG_21(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) kind = 0x18;
      return kind;
   }

   static int NFA_MAPLANG_26(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('l' == curChar || 'L' == curChar)) kind = 0x30;
      return kind;
   }

   static int NFA_MAPLANG_29(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('>' == curChar)) kind = 0x16;
      return kind;
   }

   static int NFA_MAPLANG_33(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('f' == curChar || 'F' == curChar)) nextStates.set(349);
      return kind;
   }

   static int NFA_MAPLANG_37(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) nextStates.set(14);
      return kind;
   }

   static int NFA_MAPLANG_40(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) kind = 0x2e;
      return kind;
   }

   static int NFA_MAPLANG_41(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('*' == curChar)) kind = 0x3;
      return kind;
   }

   /**
    * A second | gives kind 0x1d; a lone | has no kind of its own, so it ends up in an
    * InvalidToken.
    */
   static int NFA_MAPLANG_42(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('|' == curChar)) kind = 0x1d;
      return kind;
   }

   static int NFA_MAPLANG_47(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9')) nextStates.set((int) 1);
      return kind;
   }

   static int NFA_MAPLANG_49(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('/' == curChar)) kind = 0x1;
      return kind;
   }

   static int NFA_MAPLANG_57(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('#' == curChar)) kind = 0x14;
      return kind;
   }

   /**
    * Only a digit leaves this state, with kind 0x2d, so for 1. followed by a space the match falls
    * back to the integer at offset 0, backup is 3 - 0 - 1 = 2, and the point is lexed as its own
    * token.
    */
   static int NFA_MAPLANG_74(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9'))
      {
         nextStates.set(4);
         kind = 0x2d;
      }
      return kind;
   }

   static int NFA_MAPLANG_80(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((0x2d == curChar)) nextStates.set(3);
      return kind;
   }

   static int NFA_MAPLANG_86(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 1114111)) nextStates.set(5);
      return kind;
   }

   static int NFA_MAPLANG_97(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\\' == curChar)) nextStates.set(273);
      return kind;
   }

   static int NFA_MAPLANG_102(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\'' == curChar)) nextStates.set(12);
      return kind;
   }

   static int NFA_MAPLANG_103(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('!' == curChar)) nextStates.set(382);
      return kind;
   }

   static int NFA_MAPLANG_104(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\'' == curChar)) kind = 0x37;
      return kind;
   }

   static int NFA_MAPLANG_105(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('+' == curChar)) kind = 0x4;
      return kind;
   }

   static int NFA_MAPLANG_106(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) nextStates.set(147);
      return kind;
   }

   static int NFA_MAPLANG_108(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('*' == curChar)) nextStates.set(180);
      return kind;
   }

   static int NFA_MAPLANG_111(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((':' == curChar)) kind = 0xc;
      return kind;
   }

   static int NFA_MAPLANG_117(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 10 || curChar == 12 || curChar == 13) kind = 0x24;
      return kind;
   }

   static int NFA_MAPLANG_119(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('[' == curChar)) kind = 0xa;
      return kind;
   }

   static int NFA_MAPLANG_120(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ('.' == curChar) nextStates.set(47);
      return kind;
   }

   static int NFA_MAPLANG_124(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 10 || curChar == 12 || curChar == 13) kind = 0x28;
      return kind;
   }

   static int NFA_MAPLANG_127(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 9 || curChar == 32) kind = 0x27;
      return kind;
   }

   static int NFA_MAPLANG_136(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\\' == curChar)) nextStates.set(372);
      return kind;
   }

   static int NFA_MAPLANG_138(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 110 || curChar == 78) nextStates.set(326);
      return kind;
   }

   static int NFA_MAPLANG_143(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ('.' == curChar) nextStates.set(74);
      return kind;
   }

   /**
    * == gives kind 0x1a; a lone = keeps kind 0x19 from state 6.
    */
   static int NFA_MAPLANG_147(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) kind = 0x1a;
      return kind;
   }

   static int NFA_MAPLANG_150(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\'' == curChar)) kind = 0x33;
      return kind;
   }

   /**
    * && gives kind 0x1e; a lone & keeps kind 0x13 from state 6.
    */
   static int NFA_MAPLANG_156(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('&' == curChar)) kind = 0x1e;
      return kind;
   }

   static int NFA_MAPLANG_158(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) nextStates.set(2);
      return kind;
   }

   static int NFA_MAPLANG_159(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9')) nextStates.set(159);
      return kind;
   }

   static int NFA_MAPLANG_162(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9')) nextStates.set(7);
      return kind;
   }

   static int NFA_MAPLANG_163(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('l' == curChar || 'L' == curChar)) nextStates.set(26);
      return kind;
   }

   /**
    * Continues a name of ASCII letters and digits, accepting kind 0x39 after each; any other
    * character, such as an underscore, ends it.
    */
   static int NFA_MAPLANG_177(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9'))
      {
         nextStates.set(177);
         kind = 0x39;
      }
      else if ((curChar >= 'A' && curChar <= 'Z') || (curChar >= 'a' && curChar <= 'z'))
      {
         nextStates.set(177);
         kind = 0x39;
      }
      return kind;
   }

   static int NFA_MAPLANG_180(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((0x2f == curChar)) kind = 0x25;
      else if (('*' == curChar)) nextStates.set(180);
      else if ((curChar >= 0 && curChar <= 1114111)) nextStates.set(10);
      return kind;
   }

   static int NFA_MAPLANG_186(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('|' == curChar)) nextStates.set(42);
      return kind;
   }

   static int NFA_MAPLANG_195(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('#' == curChar)) nextStates.set(18);
      return kind;
   }

   static int NFA_MAPLANG_197(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('<' == curChar)) kind = 0x15;
      return kind;
   }

   static int NFA_MAPLANG_201(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 33) || (curChar >= 35 && curChar <= 91)
         || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(19);
      return kind;
   }

   static int NFA_MAPLANG_204(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 116 || curChar == 84) nextStates.set(323);
      return kind;
   }

   static int NFA_MAPLANG_207(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('>' == curChar)) nextStates.set(21);
      return kind;
   }

   static int NFA_MAPLANG_210(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((0x2d == curChar)) nextStates.set(17);
      return kind;
   }

   static int NFA_MAPLANG_213(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('(' == curChar)) kind = 0x6;
      return kind;
   }

   static int NFA_MAPLANG_218(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar == 43 || curChar == 45)) nextStates.set(284);
      return kind;
   }

   static int NFA_MAPLANG_224(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 1114111)) nextStates.set(18);
      return kind;
   }

   static int NFA_MAPLANG_228(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) nextStates.set(0);
      return kind;
   }

   /**
    * Digit loop of a plain integer: every digit accepts kind 0x2c again, so the match grows with
    * each digit.
    */
   static int NFA_MAPLANG_230(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9'))
      {
         nextStates.set(230);
         kind = 0x2c;
      }
      return kind;
   }

   static int NFA_MAPLANG_232(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('%' == curChar)) kind = 0x5;
      return kind;
   }

   static int NFA_MAPLANG_234(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('&' == curChar)) kind = 0x13;
      return kind;
   }

   static int NFA_MAPLANG_238(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 1114111)) nextStates.set(10);
      return kind;
   }

   static int NFA_MAPLANG_243(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 10 || curChar == 12 || curChar == 13) kind = 0x26;
      return kind;
   }

   static int NFA_MAPLANG_252(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= 0 && curChar <= 9) || curChar == 11 || (curChar >= 14 && curChar <= 38) || (curChar >= 40 && curChar <= 91)
         || (curChar >= 93 && curChar <= 1114111))
         nextStates.set(15);
      return kind;
   }

   static int NFA_MAPLANG_257(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('!' == curChar)) kind = 0x1c;
      return kind;
   }

   static int NFA_MAPLANG_258(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('{' == curChar)) kind = 0x8;
      return kind;
   }

   static int NFA_MAPLANG_260(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((',' == curChar)) kind = 0xd;
      return kind;
   }

   static int NFA_MAPLANG_261(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('/' == curChar)) nextStates.set(368);
      return kind;
   }

   static int NFA_MAPLANG_269(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) kind = 0x19;
      return kind;
   }

   /**
    * Loops on zeros only, accepting kind 0x2c each time. For 007 the match stops after 00, because
    * neither state 13 nor state 272 takes the 7, which then starts the next token.
    */
   static int NFA_MAPLANG_272(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 48)
      {
         nextStates.set(272);
         kind = 0x2c;
      }
      return kind;
   }

   /**
    * Sorted pairs of inclusive code-point ranges, read by NFA_MAPLANG_273.
    */
   private final static int[] NFA_MOVES_MAPLANG_273_init()
   {
      final int[] tempArray = new int[16];
      tempArray[0] = 34;
      tempArray[1] = 34;
      tempArray[2] = 47;
      tempArray[3] = 47;
      tempArray[4] = 92;
      tempArray[5] = 92;
      tempArray[6] = 98;
      tempArray[7] = 98;
      tempArray[8] = 102;
      tempArray[9] = 102;
      tempArray[10] = 110;
      tempArray[11] = 110;
      tempArray[12] = 114;
      tempArray[13] = 114;
      tempArray[14] = 116;
      tempArray[15] = 117;
      return tempArray;
   }

   private static int[] NFA_MOVES_MAPLANG_273 = NFA_MOVES_MAPLANG_273_init();

   static int NFA_MAPLANG_273(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      int temp;
      // A non-negative result means the code point equals a table entry. A negative result is
      // -(insertion point) - 1, which is even exactly when the insertion point is odd, that is,
      // when the code point falls strictly between entries 2k and 2k+1 of one pair. A value
      // between entries 14 and 15 has insertion point 15 and result -16, so state 19 is set; one
      // between entries 1 and 2 gives -3 and is rejected.
      if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_273, curChar)) >= 0 || temp % 2 == 0) nextStates.set(19);
      return kind;
   }

   private final static int[] NFA_MOVES_MAPLANG_275_init()
   {
      final int[] tempArray = new int[16];
      tempArray[0] = 34;
      tempArray[1] = 34;
      tempArray[2] = 47;
      tempArray[3] = 47;
      tempArray[4] = 92;
      tempArray[5] = 92;
      tempArray[6] = 98;
      tempArray[7] = 98;
      tempArray[8] = 102;
      tempArray[9] = 102;
      tempArray[10] = 110;
      tempArray[11] = 110;
      tempArray[12] = 114;
      tempArray[13] = 114;
      tempArray[14] = 116;
      tempArray[15] = 116;
      return tempArray;
   }

   /**
    * Exponent digit loop reached from state 8; it never returns a kind.
    */
   static int NFA_MAPLANG_284(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9')) nextStates.set(284);
      return kind;
   }

   static int NFA_MAPLANG_285(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((']' == curChar)) kind = 0xb;
      return kind;
   }

   static int NFA_MAPLANG_286(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar == 43 || curChar == 45)) nextStates.set(360);
      return kind;
   }

   static int NFA_MAPLANG_288(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\"' == curChar)) nextStates.set(16);
      return kind;
   }

   static int NFA_MAPLANG_289(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('/' == curChar)) nextStates.set(5);
      return kind;
   }

   private final static int[] NFA_MOVES_MAPLANG_290_init()
   {
      final int[] tempArray = new int[16];
      tempArray[0] = 39;
      tempArray[1] = 39;
      tempArray[2] = 47;
      tempArray[3] = 47;
      tempArray[4] = 92;
      tempArray[5] = 92;
      tempArray[6] = 98;
      tempArray[7] = 98;
      tempArray[8] = 102;
      tempArray[9] = 102;
      tempArray[10] = 110;
      tempArray[11] = 110;
      tempArray[12] = 114;
      tempArray[13] = 114;
      tempArray[14] = 116;
      tempArray[15] = 116;
      return tempArray;
   }

   /**
    * The second double quote gives kind 0x34 for the two-quote form started in state 6.
    */
   static int NFA_MAPLANG_293(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\"' == curChar)) kind = 0x34;
      return kind;
   }

   static int NFA_MAPLANG_298(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 108 || curChar == 76) nextStates.set(341);
      return kind;
   }

   static int NFA_MAPLANG_301(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 43 || curChar == 45) nextStates.set(159);
      return kind;
   }

   static int NFA_MAPLANG_302(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('}' == curChar)) kind = 0x9;
      return kind;
   }

   static int NFA_MAPLANG_303(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((')' == curChar)) kind = 0x7;
      return kind;
   }

   static int NFA_MAPLANG_310(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 117 || curChar == 85) nextStates.set(40);
      return kind;
   }

   static int NFA_MAPLANG_315(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ('0' == curChar) nextStates.set(13);
      return kind;
   }

   static int NFA_MAPLANG_318(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9')) nextStates.set(7);
      return kind;
   }

   /**
    * <= accepts kind 0x17 one character later than the lone < of kind 0x15, so the longer match
    * wins.
    */
   static int NFA_MAPLANG_320(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) kind = 0x17;
      return kind;
   }

   static int NFA_MAPLANG_321(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) nextStates.set(8);
      return kind;
   }

   static int NFA_MAPLANG_323(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 114 || curChar == 82) nextStates.set(310);
      return kind;
   }

   static int NFA_MAPLANG_324(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\'' == curChar)) nextStates.set(150);
      return kind;
   }

   static int NFA_MAPLANG_326(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 117 || curChar == 85) nextStates.set(163);
      return kind;
   }

   static int NFA_MAPLANG_330(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('E' == curChar || 'e' == curChar)) kind = 0x2f;
      return kind;
   }

   static int NFA_MAPLANG_331(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 43 || curChar == 45) nextStates.set(385);
      return kind;
   }

   static int NFA_MAPLANG_340(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((';' == curChar)) kind = 0x11;
      return kind;
   }

   static int NFA_MAPLANG_341(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 115 || curChar == 83) nextStates.set(330);
      return kind;
   }

   static int NFA_MAPLANG_345(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\"' == curChar)) nextStates.set(293);
      return kind;
   }

   static int NFA_MAPLANG_347(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((0x2d == curChar)) kind = 0x2;
      return kind;
   }

   static int NFA_MAPLANG_349(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (curChar == 97 || curChar == 65) nextStates.set(298);
      return kind;
   }

   static int NFA_MAPLANG_358(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('.' == curChar)) kind = 0x10;
      return kind;
   }

   /**
    * Exponent digit loop: each digit accepts kind 0x2d, so 2e10 is matched through its last 0.
    */
   static int NFA_MAPLANG_360(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9'))
      {
         nextStates.set(360);
         kind = 0x2d;
      }
      return kind;
   }

   static int NFA_MAPLANG_361(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('/' == curChar)) nextStates.set(289);
      return kind;
   }

   static int NFA_MAPLANG_366(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '1' && curChar <= '9'))
      {
         nextStates.set(230);
         kind = 0x2c;
      }
      return kind;
   }

   static int NFA_MAPLANG_368(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('*' == curChar)) nextStates.set(10);
      return kind;
   }

   private final static int[] NFA_MOVES_MAPLANG_372_init()
   {
      final int[] tempArray = new int[16];
      tempArray[0] = 39;
      tempArray[1] = 39;
      tempArray[2] = 47;
      tempArray[3] = 47;
      tempArray[4] = 92;
      tempArray[5] = 92;
      tempArray[6] = 98;
      tempArray[7] = 98;
      tempArray[8] = 102;
      tempArray[9] = 102;
      tempArray[10] = 110;
      tempArray[11] = 110;
      tempArray[12] = 114;
      tempArray[13] = 114;
      tempArray[14] = 116;
      tempArray[15] = 116;
      return tempArray;
   }

   private static int[] NFA_MOVES_MAPLANG_372 = NFA_MOVES_MAPLANG_372_init();

   static int NFA_MAPLANG_372(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      int temp;
      // Same range test as NFA_MAPLANG_273, over its own table, returning to the single-quoted
      // body state 15 when the code point is accepted.
      if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_372, curChar)) >= 0 || temp % 2 == 0) nextStates.set(15);
      return kind;
   }

   /**
    * != gives kind 0x1b; a lone ! keeps kind 0x1c from state 6.
    */
   static int NFA_MAPLANG_382(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('=' == curChar)) kind = 0x1b;
      return kind;
   }

   static int NFA_MAPLANG_385(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if ((curChar >= '0' && curChar <= '9')) nextStates.set(385);
      return kind;
   }

   static int NFA_MAPLANG_389(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('&' == curChar)) nextStates.set(156);
      return kind;
   }

   static int NFA_MAPLANG_393(int curChar, BitSet nextStates)
   {
      int kind = 0x7fffffff;
      if (('\"' == curChar)) kind = 0x38;
      return kind;
   }

   private static final void NFA_FUNCTIONS_MAPLANG_init()
   {
      // Slots are indexed by state number and the ones not listed stay null, so every state number
      // any function marks must be registered here, or moveNfa_MAPLANG would call a null entry.
      NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[398];
      NFA_FUNCTIONS_MAPLANG[0] = JSONLexer::NFA_COMPOSITE_MAPLANG_0;
      NFA_FUNCTIONS_MAPLANG[1] = JSONLexer::NFA_COMPOSITE_MAPLANG_1;
      NFA_FUNCTIONS_MAPLANG[2] = JSONLexer::NFA_COMPOSITE_MAPLANG_2;
      NFA_FUNCTIONS_MAPLANG[3] = JSONLexer::NFA_COMPOSITE_MAPLANG_3;
      NFA_FUNCTIONS_MAPLANG[4] = JSONLexer::NFA_COMPOSITE_MAPLANG_4;
      NFA_FUNCTIONS_MAPLANG[5] = JSONLexer::NFA_COMPOSITE_MAPLANG_5;
      NFA_FUNCTIONS_MAPLANG[6] = JSONLexer::NFA_COMPOSITE_MAPLANG_6;
      NFA_FUNCTIONS_MAPLANG[7] = JSONLexer::NFA_COMPOSITE_MAPLANG_7;
      NFA_FUNCTIONS_MAPLANG[8] = JSONLexer::NFA_COMPOSITE_MAPLANG_8;
      NFA_FUNCTIONS_MAPLANG[9] = JSONLexer::NFA_COMPOSITE_MAPLANG_9;
      NFA_FUNCTIONS_MAPLANG[10] = JSONLexer::NFA_COMPOSITE_MAPLANG_10;
      NFA_FUNCTIONS_MAPLANG[11] = JSONLexer::NFA_COMPOSITE_MAPLANG_11;
      NFA_FUNCTIONS_MAPLANG[12] = JSONLexer::NFA_COMPOSITE_MAPLANG_12;
      NFA_FUNCTIONS_MAPLANG[13] = JSONLexer::NFA_COMPOSITE_MAPLANG_13;
      NFA_FUNCTIONS_MAPLANG[14] = JSONLexer::NFA_COMPOSITE_MAPLANG_14;
      NFA_FUNCTIONS_MAPLANG[15] = JSONLexer::NFA_COMPOSITE_MAPLANG_15;
      NFA_FUNCTIONS_MAPLANG[16] = JSONLexer::NFA_COMPOSITE_MAPLANG_16;
      NFA_FUNCTIONS_MAPLANG[17] = JSONLexer::NFA_COMPOSITE_MAPLANG_17;
      NFA_FUNCTIONS_MAPLANG[18] = JSONLexer::NFA_COMPOSITE_MAPLANG_18;
      NFA_FUNCTIONS_MAPLANG[19] = JSONLexer::NFA_COMPOSITE_MAPLANG_19;
      NFA_FUNCTIONS_MAPLANG[20] = JSONLexer::NFA_MAPLANG_20;
      NFA_FUNCTIONS_MAPLANG[21] = JSONLexer::NFA_MAPLANG_21;
      NFA_FUNCTIONS_MAPLANG[26] = JSONLexer::NFA_MAPLANG_26;
      NFA_FUNCTIONS_MAPLANG[29] = JSONLexer::NFA_MAPLANG_29;
      NFA_FUNCTIONS_MAPLANG[33] = JSONLexer::NFA_MAPLANG_33;
      NFA_FUNCTIONS_MAPLANG[37] = JSONLexer::NFA_MAPLANG_37;
      NFA_FUNCTIONS_MAPLANG[40] = JSONLexer::NFA_MAPLANG_40;
      NFA_FUNCTIONS_MAPLANG[41] = JSONLexer::NFA_MAPLANG_41;
      NFA_FUNCTIONS_MAPLANG[42] = JSONLexer::NFA_MAPLANG_42;
      NFA_FUNCTIONS_MAPLANG[47] = JSONLexer::NFA_MAPLANG_47;
      NFA_FUNCTIONS_MAPLANG[49] = JSONLexer::NFA_MAPLANG_49;
      NFA_FUNCTIONS_MAPLANG[57] = JSONLexer::NFA_MAPLANG_57;
      NFA_FUNCTIONS_MAPLANG[74] = JSONLexer::NFA_MAPLANG_74;
      NFA_FUNCTIONS_MAPLANG[80] = JSONLexer::NFA_MAPLANG_80;
      NFA_FUNCTIONS_MAPLANG[86] = JSONLexer::NFA_MAPLANG_86;
      NFA_FUNCTIONS_MAPLANG[97] = JSONLexer::NFA_MAPLANG_97;
      NFA_FUNCTIONS_MAPLANG[102] = JSONLexer::NFA_MAPLANG_102;
      NFA_FUNCTIONS_MAPLANG[103] = JSONLexer::NFA_MAPLANG_103;
      NFA_FUNCTIONS_MAPLANG[104] = JSONLexer::NFA_MAPLANG_104;
      NFA_FUNCTIONS_MAPLANG[105] = JSONLexer::NFA_MAPLANG_105;
      NFA_FUNCTIONS_MAPLANG[106] = JSONLexer::NFA_MAPLANG_106;
      NFA_FUNCTIONS_MAPLANG[108] = JSONLexer::NFA_MAPLANG_108;
      NFA_FUNCTIONS_MAPLANG[111] = JSONLexer::NFA_MAPLANG_111;
      NFA_FUNCTIONS_MAPLANG[117] = JSONLexer::NFA_MAPLANG_117;
      NFA_FUNCTIONS_MAPLANG[119] = JSONLexer::NFA_MAPLANG_119;
      NFA_FUNCTIONS_MAPLANG[120] = JSONLexer::NFA_MAPLANG_120;
      NFA_FUNCTIONS_MAPLANG[124] = JSONLexer::NFA_MAPLANG_124;
      NFA_FUNCTIONS_MAPLANG[127] = JSONLexer::NFA_MAPLANG_127;
      NFA_FUNCTIONS_MAPLANG[136] = JSONLexer::NFA_MAPLANG_136;
      NFA_FUNCTIONS_MAPLANG[138] = JSONLexer::NFA_MAPLANG_138;
      NFA_FUNCTIONS_MAPLANG[143] = JSONLexer::NFA_MAPLANG_143;
      NFA_FUNCTIONS_MAPLANG[147] = JSONLexer::NFA_MAPLANG_147;
      NFA_FUNCTIONS_MAPLANG[150] = JSONLexer::NFA_MAPLANG_150;
      NFA_FUNCTIONS_MAPLANG[156] = JSONLexer::NFA_MAPLANG_156;
      NFA_FUNCTIONS_MAPLANG[158] = JSONLexer::NFA_MAPLANG_158;
      NFA_FUNCTIONS_MAPLANG[159] = JSONLexer::NFA_MAPLANG_159;
      NFA_FUNCTIONS_MAPLANG[162] = JSONLexer::NFA_MAPLANG_162;
      NFA_FUNCTIONS_MAPLANG[163] = JSONLexer::NFA_MAPLANG_163;
      NFA_FUNCTIONS_MAPLANG[177] = JSONLexer::NFA_MAPLANG_177;
      NFA_FUNCTIONS_MAPLANG[180] = JSONLexer::NFA_MAPLANG_180;
      NFA_FUNCTIONS_MAPLANG[186] = JSONLexer::NFA_MAPLANG_186;
      NFA_FUNCTIONS_MAPLANG[195] = JSONLexer::NFA_MAPLANG_195;
      NFA_FUNCTIONS_MAPLANG[197] = JSONLexer::NFA_MAPLANG_197;
      NFA_FUNCTIONS_MAPLANG[201] = JSONLexer::NFA_MAPLANG_201;
      NFA_FUNCTIONS_MAPLANG[204] = JSONLexer::NFA_MAPLANG_204;
      NFA_FUNCTIONS_MAPLANG[207] = JSONLexer::NFA_MAPLANG_207;
      NFA_FUNCTIONS_MAPLANG[210] = JSONLexer::NFA_MAPLANG_210;
      NFA_FUNCTIONS_MAPLANG[213] = JSONLexer::NFA_MAPLANG_213;
      NFA_FUNCTIONS_MAPLANG[218] = JSONLexer::NFA_MAPLANG_218;
      NFA_FUNCTIONS_MAPLANG[224] = JSONLexer::NFA_MAPLANG_224;
      NFA_FUNCTIONS_MAPLANG[228] = JSONLexer::NFA_MAPLANG_228;
      NFA_FUNCTIONS_MAPLANG[230] = JSONLexer::NFA_MAPLANG_230;
      NFA_FUNCTIONS_MAPLANG[232] = JSONLexer::NFA_MAPLANG_232;
      NFA_FUNCTIONS_MAPLANG[234] = JSONLexer::NFA_MAPLANG_234;
      NFA_FUNCTIONS_MAPLANG[238] = JSONLexer::NFA_MAPLANG_238;
      NFA_FUNCTIONS_MAPLANG[243] = JSONLexer::NFA_MAPLANG_243;
      NFA_FUNCTIONS_MAPLANG[252] = JSONLexer::NFA_MAPLANG_252;
      NFA_FUNCTIONS_MAPLANG[257] = JSONLexer::NFA_MAPLANG_257;
      NFA_FUNCTIONS_MAPLANG[258] = JSONLexer::NFA_MAPLANG_258;
      NFA_FUNCTIONS_MAPLANG[260] = JSONLexer::NFA_MAPLANG_260;
      NFA_FUNCTIONS_MAPLANG[261] = JSONLexer::NFA_MAPLANG_261;
      NFA_FUNCTIONS_MAPLANG[269] = JSONLexer::NFA_MAPLANG_269;
      NFA_FUNCTIONS_MAPLANG[272] = JSONLexer::NFA_MAPLANG_272;
      NFA_FUNCTIONS_MAPLANG[273] = JSONLexer::NFA_MAPLANG_273;
      NFA_FUNCTIONS_MAPLANG[284] = JSONLexer::NFA_MAPLANG_284;
      NFA_FUNCTIONS_MAPLANG[285] = JSONLexer::NFA_MAPLANG_285;
      NFA_FUNCTIONS_MAPLANG[286] = JSONLexer::NFA_MAPLANG_286;
      NFA_FUNCTIONS_MAPLANG[288] = JSONLexer::NFA_MAPLANG_288;
      NFA_FUNCTIONS_MAPLANG[289] = JSONLexer::NFA_MAPLANG_289;
      NFA_FUNCTIONS_MAPLANG[293] = JSONLexer::NFA_MAPLANG_293;
      NFA_FUNCTIONS_MAPLANG[298] = JSONLexer::NFA_MAPLANG_298;
      NFA_FUNCTIONS_MAPLANG[301] = JSONLexer::NFA_MAPLANG_301;
      NFA_FUNCTIONS_MAPLANG[302] = JSONLexer::NFA_MAPLANG_302;
      NFA_FUNCTIONS_MAPLANG[303] = JSONLexer::NFA_MAPLANG_303;
      NFA_FUNCTIONS_MAPLANG[310] = JSONLexer::NFA_MAPLANG_310;
      NFA_FUNCTIONS_MAPLANG[315] = JSONLexer::NFA_MAPLANG_315;
      NFA_FUNCTIONS_MAPLANG[318] = JSONLexer::NFA_MAPLANG_318;
      NFA_FUNCTIONS_MAPLANG[320] = JSONLexer::NFA_MAPLANG_320;
      NFA_FUNCTIONS_MAPLANG[321] = JSONLexer::NFA_MAPLANG_321;
      NFA_FUNCTIONS_MAPLANG[323] = JSONLexer::NFA_MAPLANG_323;
      NFA_FUNCTIONS_MAPLANG[324] = JSONLexer::NFA_MAPLANG_324;
      NFA_FUNCTIONS_MAPLANG[326] = JSONLexer::NFA_MAPLANG_326;
      NFA_FUNCTIONS_MAPLANG[330] = JSONLexer::NFA_MAPLANG_330;
      NFA_FUNCTIONS_MAPLANG[331] = JSONLexer::NFA_MAPLANG_331;
      NFA_FUNCTIONS_MAPLANG[340] = JSONLexer::NFA_MAPLANG_340;
      NFA_FUNCTIONS_MAPLANG[341] = JSONLexer::NFA_MAPLANG_341;
      NFA_FUNCTIONS_MAPLANG[345] = JSONLexer::NFA_MAPLANG_345;
      NFA_FUNCTIONS_MAPLANG[347] = JSONLexer::NFA_MAPLANG_347;
      NFA_FUNCTIONS_MAPLANG[349] = JSONLexer::NFA_MAPLANG_349;
      NFA_FUNCTIONS_MAPLANG[358] = JSONLexer::NFA_MAPLANG_358;
      NFA_FUNCTIONS_MAPLANG[360] = JSONLexer::NFA_MAPLANG_360;
      NFA_FUNCTIONS_MAPLANG[361] = JSONLexer::NFA_MAPLANG_361;
      NFA_FUNCTIONS_MAPLANG[366] = JSONLexer::NFA_MAPLANG_366;
      NFA_FUNCTIONS_MAPLANG[368] = JSONLexer::NFA_MAPLANG_368;
      NFA_FUNCTIONS_MAPLANG[372] = JSONLexer::NFA_MAPLANG_372;
      NFA_FUNCTIONS_MAPLANG[382] = JSONLexer::NFA_MAPLANG_382;
      NFA_FUNCTIONS_MAPLANG[385] = JSONLexer::NFA_MAPLANG_385;
      NFA_FUNCTIONS_MAPLANG[389] = JSONLexer::NFA_MAPLANG_389;
      NFA_FUNCTIONS_MAPLANG[393] = JSONLexer::NFA_MAPLANG_393;
   }

   /** Function Table for matching characters in the NFA. */
   private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG;

   static
   {
      // Runs at class load, after the static range tables declared above are built, so the table
      // is ready before any lexer runs.
      NFA_FUNCTIONS_MAPLANG_init();
   }

   /**
    * Runs the NFA from the start of the current token, reading characters while
    * any state is still active, and records the last matched kind and position
    * in matchedKind and matchedPos.
    */
   private final void moveNfa_MAPLANG()
   {
      int startsAt = 0;
      int curKind = Integer.MAX_VALUE;
      charsRead = 0;
      kind = curKind;
      do
      {
         currentStates.clear();
         // Step 0 uses the character beginToken already read and activates only start state 6;
         // later steps copy the previous step's successors into currentStates and read one more
         // code point.
         if (charsRead == 0)
         {
            startsAt = 6;
            currentStates.set(startsAt);
         }
         else
         {
            currentStates.or(nextStates);
            int retval = input_stream.readChar();
            // End of input stops the run before charsRead is counted, which is why the backup in
            // nextToken then gives back only characters past the match.
            if (retval < 0)
            {
               break;
            }
            else
               curChar = retval;
         }
         nextStates.clear();
         // Every active state runs on the same character and adds its successors to nextStates;
         // Math.min keeps the smallest kind returned, which decides between kinds that accept at
         // the same length, as with keywords over names.
         for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates
            .nextSetBit(nextActive + 1))
         {
            ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
            int returnedKind = func.applyAsInt(curChar, nextStates);
            curKind = Math.min(returnedKind, curKind);
         }
         // An accept at this step overwrites any earlier one, so the longest match is kept;
         // curKind is reset so a later step without an accept does not repeat this one.
         if (curKind != Integer.MAX_VALUE)
         {
            matchedKind = curKind;
            matchedPos = charsRead;
            curKind = Integer.MAX_VALUE;
         }
         // charsRead ends one past the last character examined; the loop stops once no state
         // survives for the next character.
         ++charsRead;
      }
      while (!nextStates.isEmpty());
   }
}
