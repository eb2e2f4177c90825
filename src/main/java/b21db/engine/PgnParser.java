/*
 * Reads PGN text into a Game and writes a Game back out as PGN. Parsing is a hand-written
 * recursive-descent scanner: nextCh loads one character into ch, header reads the tag pairs, and
 * moveText and line hand off to move, rav and comments. Those replay each move on a ChessEngine
 * and record moves, NAGs, variations and comments through a GameWriter. The fen, prevFen and
 * moveNum fields track position and ply, so a variation can rewind to the position before the last
 * move and restore it afterwards. Export walks the Game's byte-coded move data with the same
 * engine and wraps the text at COL_NUM columns; newPgn must run before parse, and one instance
 * holds all this state.
 */
package b21db.engine;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parses PGN text into a Game and exports a Game back to PGN text.
 */
public class PgnParser {
  protected String pgn;
  private char ch;  // current char
  /**
   * Counts line-feed characters consumed by nextCh since newPgn.
   */
  public long lineNum;  // curent line
  private int errPos;  // position of error in string
  private boolean wasError;  // was error after last correct move
  private int startErrPos,endErrPos;  // start and end of error  positions
  private int number;  // last reads int
  /**
   * Index of the next unread character; while not at EOT the current ch sits at chNum-1, which
   * isGTM relies on.
   */
  private int chNum;  // char number
  /**
   * Ply the next move is expected to have, in the numbering moveNumber produces: odd for White,
   * even for Black.
   */
  private int moveNum;  // last move number
  private String fen="";   // current fen
  private String prevFen="";  // fen before the last move (used for variations)
  private boolean wasMove=false;  // true if was move after last comment or variation
  private int nagPrefix;
  private int nagSuffix1;
  private int nagSuffix2;
  private int tabNum; // nesting depth of variations
  private Game game;
  private ChessEngine ce=new ChessEngine();
  private GameWriter gw;
  private String ecoDetected="";
  private boolean isEcoDetected=false;
  private String text;

  private static final String LN=System.getProperty("line.separator");

  /**
   * Non-letter characters parseToken accepts inside a move, so castling, check marks and
   * promotions such as O-O-O or e8=Q+ read as one token.
   */
  private static final String CHARS="_+#=:-0123456789";
  /**
   * Returned by nextCh once the input is used up; the scanning loops stop on it.
   */
  private static final char EOT=(char)0;
  public static final char EOLN='\n';
  /**
   * Maximum exported line width; exportPgnText breaks the line before a word would pass it.
   */
  public static final int COL_NUM=79;

  /**
   * NAG codes stored as the move's prefix
   */
 private static final int NAG_APPEND=1;
 /**
  * NAG codes stored as the move's first suffix
  */
  private static final int NAG_SUFFIX=2;
  /**
   * NAG codes stored as the move's second suffix
   */
  private static final int NAG_NOSHOW=3;

   /**
    * Standard tags in the order game2Pgn writes them; TAGS_SET holds the same names for the
    * membership test that decides which other tags follow.
    */
   public static List TAGS=new ArrayList();
   public static HashSet TAGS_SET=new HashSet();

  /**
   * Indexed by NAG number 0..255, gives the move slot nag stores the code in; an entry of 0 drops
   * the code.
   */
  public static int NAG[]=new int[256];
  static{
    NAG[145]=NAG_APPEND;
    NAG[142]=NAG_APPEND;
    NAG[143]=NAG_APPEND;
    NAG[144]=NAG_APPEND;
    NAG[140]=NAG_APPEND;
    NAG[141]=NAG_APPEND;
    NAG[1]=NAG_SUFFIX;
    NAG[2]=NAG_SUFFIX;
    NAG[3]=NAG_SUFFIX;
    NAG[4]=NAG_SUFFIX;
    NAG[5]=NAG_SUFFIX;
    NAG[6]=NAG_SUFFIX;
    NAG[22]=NAG_SUFFIX;
    NAG[8]=NAG_SUFFIX;
    NAG[18]=NAG_NOSHOW;
    NAG[16]=NAG_NOSHOW;
    NAG[14]=NAG_NOSHOW;
    NAG[11]=NAG_NOSHOW;
    NAG[13]=NAG_NOSHOW;
    NAG[15]=NAG_NOSHOW;
    NAG[17]=NAG_NOSHOW;
    NAG[19]=NAG_NOSHOW;
    NAG[44]=NAG_NOSHOW;
    NAG[40]=NAG_NOSHOW;
    NAG[36]=NAG_NOSHOW;
    NAG[132]=NAG_NOSHOW;
    NAG[138]=NAG_NOSHOW;
    NAG[32]=NAG_NOSHOW;
    NAG[146]=NAG_NOSHOW;
  }
  

  static{
    TAGS.add("Event");
    TAGS.add("Site");
    TAGS.add("Date");
    TAGS.add("Round");
    TAGS.add("White");
    TAGS.add("Black");
    TAGS.add("Result");
    TAGS.add("PlyCount");
    TAGS.add("ECO");
    TAGS.add("Mode");
    TAGS.add("SetUp");
    TAGS.add("FEN");
    TAGS.add("WhiteElo");
    TAGS.add("WhiteTitle");
    TAGS.add("BlackElo");
    TAGS.add("BlackTitle");
    TAGS.add("Comments");
    TAGS.add("Annotator");
    TAGS.add("Source");
    for (int i=0;i<TAGS.size();i++){
      TAGS_SET.add(TAGS.get(i));
    }
  }

  /**
   * Prepare parser for new pgn data
   *
   * @param pgn String
   */
  public void newPgn(String pgn){
    // Resets all scan state so one parser can be reused; nextCh then loads the first character
    // into ch, and a fresh Game and GameWriter receive the output.
    this.pgn=pgn;
    ecoDetected="";
    isEcoDetected=false;
    chNum=0;
    lineNum=0;
    fen="";
    moveNum=0;
    prevFen="";
    wasMove=false;
    errPos=0;
    endErrPos=0;
    wasError=false;
    lineNum=0;
    tabNum=0;
    nextCh();
    game=new Game();
    gw=new GameWriter(game);
  }

  // Output error message
  void error(String s){
  }


  // Sets flag that was error on last position
  void setError(){
    // Only the first error after the last good move fixes the start of the span; later errors just
    // move its end to the current position.
    if (!wasError){
      startErrPos=errPos;
      wasError=true;
    }
    endErrPos=chNum;
  }

  // reset error status after correct move was made
  void resetError(){
    // Clears the flag so the next error opens a new span.
    if (wasError){
      pgn.substring(startErrPos-1,endErrPos-1);
      wasError=false;
    }
  }

  //adds comment to current position
  void addComment(String s){
    gw.writeComments(s.trim());
  }

  // Read next char
  void nextCh(){
    if (chNum<pgn.length()){
      ch=pgn.charAt(chNum);
      chNum++;
      if (ch==EOLN){
        lineNum++;
      }else
      if (ch=='\r'){
        // Carriage returns are skipped by reading on, so CRLF and LF line ends both reach the
        // parser as EOLN, and only EOLN increments lineNum.
        do{
          nextCh();
        }while(ch=='\r');
      }
    }else ch=EOT;
  }


  // skip spaces on same line
  void nextLexCr(){
    while (ch==' ')nextCh();
  }

  // skip spaces and line ends up to the first other char
  void nextLex(){
	  // Line ends go through nextLine so that '%' escape lines at the start of the following line
	  // are skipped too.
	  while (ch==' '||ch==EOLN){
		  if (ch==EOLN){
			  nextLine();
		  }else{
			  nextCh();  
		  }
	  }
  }

  // skip to first char of next line, skipping '%' comment lines (at end of string returns EOT)
  void nextLine(){
    while (ch!=EOLN && ch!=EOT) nextCh();
    // Steps past the EOLN itself; a '%' in the first column marks a line to discard, and
    // parseComment's nextLine repeats this for consecutive such lines.
    nextCh();
    while (ch=='%'){
      nextCh();
      parseComment();
    }
  }

  // skip to first not end word char in current line
  void nextWord(){
    while (ch!=EOLN && ch!=EOT && ch!=' ') nextCh();
    nextLex();
  }


  void parseComment(){
      nextLine();
  }

  void parseString(){
    StringBuffer sb=new StringBuffer();
    // Only a value opened by a double quote is read; otherwise text becomes empty. A backslash
    // makes the next character literal, undoing escapeTag, and a line end also ends the value.
    if (ch=='"'){
      nextCh();
      while (ch!='"' && ch!=EOT && ch!=EOLN){
        if (ch=='\\') nextCh();
        sb.append(ch);
        nextCh();
      }
      if (ch=='"'){
        nextCh();
      }else{
        error("parseString");
      }
    }
    text=sb.toString();
  }

  void parseName(){
    StringBuffer sb=new StringBuffer();
    while ((ch>='A'&& ch<='Z') || (ch>='a' && ch<='z') || (ch>='0' && ch<='9') || ch=='_'){
      sb.append(ch);
      nextCh();
    }
    text=sb.toString();
  }

  void parseToken(){
    StringBuffer sb=new StringBuffer();
    while ((ch>='A'&& ch<='Z') || (ch>='a' && ch<='z') || CHARS.indexOf(ch)>=0){
      sb.append(ch);
      nextCh();
    }
    text=sb.toString();
  }

  void parseInt(){
    // Leaves number at 0 when ch is not a digit, for example a '$' with no code after it.
    number=0;
    if (ch>='0'&&ch<='9'){
	  while (ch>='0'&&ch<='9'){
	    number=number*10+Character.digit(ch,10);
	    nextCh();
	  }
    }else{
      error("parseInt");
    }
  }

  void header(){
    // Each tag call consumes its whole line, so the loop goes on while the next line starts with
    // '['; nextLex then skips the blank lines before the movetext.
    if (ch=='['){
      while (ch=='['){
        tag();
      }
    }
    if (ch!=EOLN){
      error("header 2");
    }
    nextLex();
  }

  void tag(){
    // 1 look for tag start
    nextCh();
    nextLexCr();
    // A '[' not followed by a name character gives an empty name, and that line is skipped without
    // setting a tag.
    parseName();
	  //check is it tag name
	  if (text.equals("")){ 
      nextLine();
	  }else{
      String name=text;
      nextLexCr();
      parseString();
      nextLexCr();
      if (ch==']'){
        nextCh();
      }else{
        error("tag");                    
      }

      // Header values replace the defaults parse set before calling header.
      game.setTag(name,text);
      nextLine();
    }
  }

  void moveText(){
    // Characters that cannot start a comment, variation, move number or move are skipped a word at
    // a time and recorded as an error span, so stray text does not stop parsing.
    while(ch!=EOT && !isGTM()){
      if (ch!='{' && ch!='(' && (ch<'A'||ch>'Z') && (ch<'a'||ch>'z') && (ch<'0'||ch>'9') || isGTM()){
       errPos=chNum;
        nextWord();
        setError();
      }else{
         line();
      }
    }
    if (isGTM()){
      gtm();          
    }else{
      error("moveText");
      resetError();
      if (game.tags.containsKey("Result")){

      }
    }
  }

  void line(){
    // Returns at ')', at a termination marker or at any character that cannot start an element,
    // leaving it to rav or moveText.
    while ((ch=='{' || ch=='(' || (ch>='A'&&ch<='Z') || (ch>='a'&&ch<='z') || (ch>='0'&&ch<='9')) && !isGTM()){
      if (ch=='{'){
         comments();
      }else
      if (ch=='('){
         rav();
      }else
      if ((ch>='A'&&ch<='Z') || (ch>='a'&&ch<='z') || (ch>='0'&&ch<='9')){
         move();
      }
    }
  }

  // check for a game termination marker
  boolean isGTM(){
    // Looks from the current character, so '1-0', '0-1' or '1/2-1/2' is recognised before any of
    // it is consumed; line checks this first, so a result is not read as move number 1.
    String rest=pgn.substring(Math.max(chNum-1,0),pgn.length());
    return rest.indexOf("0-1")==0 || rest.indexOf("1-0")==0 || rest.indexOf("1/2-1/2")==0 || ch=='*';
  }


  void move(){
    errPos=chNum;
    //1. Look for move number
    if (ch>='0' && ch<='9'){
      moveNumber();
      //check number step
      if (moveNum!=number){
        setError();
      }
    }
    //2. look fot token
    parseToken();
    //check is it move
    if (text.equals("")){ 
      nextWord();
      setError();
    }else{
      nextLex();
      //check is move legal
      String myFen=fen;
      if (!ce.parseNotation(text)){
        setError();
        // A rejected move puts the engine back on the last good position, and nothing is written
        // for it.
        ce.setFEN(fen);
      }else{//save move
        prevFen=myFen;
        moveNum++;
        fen=ce.getFEN();
	    resetError();
        wasMove=true;
        nagPrefix=0;
        nagSuffix1=0;
        nagSuffix2=0;
          
        // A trailing glyph becomes its NAG number in the first suffix slot; a later $n of the same
        // kind overwrites it.
        if (ch=='?' || ch=='!'){
          if (ch=='?'){
              nextCh();
              if (ch=='?'){
                // ??
                nagSuffix1=4;
                nextCh();
              }else
              if (ch=='!'){
                // ?!
                nagSuffix1=6;
                nextCh();
              }else{
                // ?
                nagSuffix1=2;
              }
            }else{
              nextCh();
              if (ch=='?'){
                // !?
                nagSuffix1=5;
                nextCh();
              }else
              if (ch=='!'){
                // !!
                nagSuffix1=3;
                nextCh();
              }else{
                // !
                nagSuffix1=1;
              }
            }
            nextLex();
          }

          while (ch=='$'){
            nag();
          }

          // Only moves the engine accepted reach the writer, together with the three NAG slots
          // gathered above.
          gw.writeMove(ce.getFrom(),ce.getTo(),ce.getPromotion(),nagPrefix,
                        nagSuffix1,nagSuffix2);
        }
    }
  }

  void moveNumber(){
    parseInt();
    // For example '12.' gives 23 and '12...' gives 24, matching moveNum's ply count.
    number=number*2-1;  // white move always equals 2*moveNum-1
    nextLex();
    if (ch=='.'){
      nextCh();
      if (ch=='.'){
        number++;   //if black move number equals 2*moveNum
        while (ch=='.') nextCh();
      }
      nextLex();
    }
  }

  // reads a $n NAG and stores it by its type from the NAG table
  void nag(){
    nextCh();
    parseInt();

    // Codes outside the table are read and ignored.
    if (number>=0 && number<NAG.length){
      // Codes whose entry is 0 are read and dropped.
      if (NAG[number]==NAG_APPEND){
        nagPrefix=(byte)number;
      }else
      if (NAG[number]==NAG_SUFFIX){
        nagSuffix1=(byte)number;
      }else
      if (NAG[number]==NAG_NOSHOW){
        nagSuffix2=(byte)number;
      }
    }
    nextLex();
  }

  void rav(){
    // The variation replaces the last move, so the outer fen, prevFen and ply are saved, the ply
    // steps back one and the engine is set to prevFen. In '1.e4 (1.d4)' moveNum goes from 2 to 1,
    // so '1.' matches; all of it is restored after ')' so the main line continues.
    String myFen=fen;
    String myPFen=prevFen;
    int myMoveNum=moveNum;
    moveNum--;
    wasMove=false;

    nextCh();
    nextLex();
    resetError();
    // Any variation marks the game as annotated through the Comments tag.
    game.tags.put("Comments","1");
    tabNum++;
    fen=prevFen;
    ce.setFEN(fen);
    gw.writeRavOpen();
    // line stops at ')', and a nested '(' recurses back here, with tabNum tracking the depth.
    line();
    if (ch==')'){
    nextCh();
    nextLex();
    }else{
      error("rav");
    }
    gw.writeRavClose();
    fen=myFen;
    ce.setFEN(fen);
    prevFen=myPFen;
    tabNum--;
    resetError();
    moveNum=myMoveNum;
    wasMove=false;
  }

  void comments(){
    String txt="";
    // Adjacent brace comments are joined into one text, with line ends turned into spaces.
    while (ch=='{'){
      nextCh();
      resetError();
      while (ch!='}'&&ch!=EOT){
        if (ch==EOLN)ch=' ';
        txt+=ch;
        nextCh();
      }
      if (ch=='}'){
        nextCh();
      }else{
        error("comments");
        break;
      }
      nextLex();
    }
    // extract extra parameters
    txt=txt.trim();
    // Leading [%...] commands are stripped; only a clock command in the main line is kept, as a
    // tag. An even moveNum means White moved last: after 1.e4, '[%clk 1:05:3]' sets WhiteClock to
    // 01:05:03, and each later clock comment overwrites the tag.
    while (txt.startsWith("[%")){
      int n=txt.indexOf(']');
      // An unclosed command ends the stripping, and the rest stays in the comment text.
      if (n>0){
        String tag=txt.substring(0,n+1);
        txt=txt.substring(n+1).trim();
        if (tabNum==0){
          if (tag.startsWith("[%clk")){
            String s=tag.substring(tag.indexOf(' ')+1,tag.indexOf(']')).trim();
            int time=getTime(s);
            // A clock that fails to parse, or reads zero, sets nothing.
            if (time>0){
              if (moveNum%2==0){
                game.setTag("WhiteClock",getTime(time));
              }else{
                game.setTag("BlackClock",getTime(time));
              }

            }
          }
        }
      }else{
        break;
      }
    }

    // A comment holding only commands adds no comment.
    if (!("".equals(txt))){ 
      addComment(txt);
      game.setTag("Comments","1");
      wasMove=false;
    }
  }

  /**
   * Needs hours and minutes, with seconds optional; a failure in those returns 0. '1:05:3' gives
   * (3600+300+3)*1000 = 3903000 ms.
   */
  private static int getTime(String str){
    int i=0;
    try {
      StringTokenizer st1=new StringTokenizer(str,":");
      int h=Integer.parseInt(st1.nextToken());
      int m=Integer.parseInt(st1.nextToken());
      int s=0;
      try{
        s=Integer.parseInt(st1.nextToken());
      }catch (Exception e){
      }
      i=(h*3600+m*60+s)*1000;
    }catch (Exception e){
    }
    return i;
  }

  /**
   * Builds hh:mm:ss, two digits each, by keeping the last two characters of a zero-prefixed
   * number; hours past 99 keep only their last two digits, and 3903000 gives 01:05:03.
   */
  private static String getTime(int time){
    String date="";
    String s="00"+time/1000/3600;
    date+=s.substring(s.length()-2,s.length())+":";
    s="00"+(time/1000%3600/60);
    date+=s.substring(s.length()-2,s.length())+":";
    s="00"+(time/1000%3600%60);
    date+=s.substring(s.length()-2,s.length());
    return date;
  }

  void gtm(){
    resetError();
	  String s="";
	  // Consumes the marker up to a space, line end or EOT; the Result tag comes from the header
	  // alone.
	  while (ch!=' '&& ch!='\n'&& ch!=EOT){
	    s+=ch;
      nextCh();
    }
    nextLex();
  }

  public void parse(){
    // Defaults are set first so tags read by header replace them.
    game.setTag("Event","?");
    game.setTag("Site","?");
    game.setTag("Date","????.??.??");
    game.setTag("Round","?");
    game.setTag("White","?");
    game.setTag("Black","?");
    game.setTag("Result","*");
    header();
    if (game.getTag("GameType")!=null){
      // The GameType tag picks the engine's variant by a case-insensitive match against
      // ChessBase.GAME_TYPES; without the tag, index 0 is used.
      String gameType=game.getTag("GameType").toLowerCase();
      int i=0;
      for (; i<ChessBase.GAME_TYPES.length;i++){
        if (ChessBase.GAME_TYPES[i].toLowerCase().equals(gameType)){
          break;
        }
      }
      ce.initGame(i);
    }else{
      ce.initGame(0);
    }
    // Without a FEN tag, play starts from the variant's initial position at ply 1.
    fen=ce.getFEN();
    moveNum=1;
    String fenTag=game.getTag("FEN");
    if (fenTag!=null){
      fen=fenTag;
      ce.setFEN(fen);
      // The ply of the next move, as moveNumber counts it: move 5 with Black to move gives 10.
      moveNum=(ce.getMoveNumber()-1)*2+(ce.isWhiteMove()?1:2);
    }
    // prevFen starts as the start position, so a variation before any move rewinds to it.
    prevFen=fen;
    moveText();
    if (game.getTag("ECO")==null && ecoDetected!=null && !"".equals(ecoDetected)){
      game.setTag("ECO",ecoDetected);
    }
    gw.close();
  }

  public Game getGame(){
    return game;
  }

  /**
   * Each call uses a fresh parser, so calls share no state.
   */
  public static Game parsePgn(String pgn){
    PgnParser p=new PgnParser();
    p.newPgn(pgn);
    p.parse();
    return p.getGame();
  }

  public static String exportPgn(Game game){
    PgnParser pp=new PgnParser();
    return pp.game2Pgn(game);
  }

  byte[]moveData;
  int dataPos;

  String initialFen;
  String exportStr;

  /**
   * Reads opcodes from dataPos until an end marker (4) or the array end, each advancing dataPos by
   * its record length. A variation start (3) saves fen, prevFen and moveNum, steps back one ply to
   * prevFen, recurses for its moves, then restores them, as rav does.
   */
  private void exportGameLine(){
    for (;dataPos<moveData.length;){
      switch (moveData[dataPos]){
        case 3:{
          // variation start
          dataPos++;
          String myFen=fen;
          String myPFen=prevFen;
          int myMoveNum=moveNum;
          moveNum--;
          wasMove=false;
          exportPgnText("(");
          tabNum++;
          fen=prevFen;
          ce.setFEN(fen);
          exportGameLine();
          fen=myFen;
          ce.setFEN(fen);
          prevFen=myPFen;
          moveNum=myMoveNum;
          tabNum--;
          wasMove=false;
          exportPgnText(") ");
          break;
        }
        case 1:{
          // move
          ce.makeMove(byte2int(moveData[dataPos+1]),byte2int(moveData[dataPos+2]),moveData[dataPos+3]);
          String move=ce.returnNotation();
          moveNum++;
          prevFen=fen;
          fen=ce.getFEN();

          // moveNum is now this move's ply: odd plies are White's and numbered moveNum/2+1, so ply
          // 1 gives '1. e4'. Black's ply 2 gets '1...' only after a comment or variation start,
          // when wasMove is false.
          if (moveNum%2==1){
            exportPgnText(moveNum/2+1+". "+move.trim()+" ");
          }else{
            if (!wasMove){
              exportPgnText(moveNum/2+"..."+move.trim()+" ");
            }else{
              exportPgnText(move.trim()+" ");
            }
          }
          if (byte2int(moveData[dataPos+4])!=0){
            exportPgnText("$"+byte2int(moveData[dataPos+4]));
          }
          if (byte2int(moveData[dataPos+5])!=0){
            exportPgnText("$"+byte2int(moveData[dataPos+5]));
          }
          if (byte2int(moveData[dataPos+6])!=0){
            exportPgnText("$"+byte2int(moveData[dataPos+6]));
          }
          wasMove=true;
          dataPos+=7;
          break;
        }
        case 2:{
          // comment text
          wasMove=false;
          // The comment length is little-endian in the two bytes after the opcode, and the UTF-8
          // text follows them.
          int size=byte2int(moveData[dataPos+2])<<8|
                  byte2int(moveData[dataPos+1]);
          dataPos+=3;
          byte bytes[]=new byte[size];
          System.arraycopy(moveData,dataPos,bytes,0,size);
          try{
            String comment=new String(bytes,"UTF8");
            exportPgnText("{"+comment+"}");
          }catch(Exception e){
          }
          dataPos+=size;
          break;
        }
        case 4:{
          // end of the current line or variation
          dataPos++;
          return;
        }
        case 5:{
          // skip this data block
          // The block length is built from bytes 2 and 3, and the skip covers the 4 header bytes
          // plus that length.
          int length=byte2int(moveData[dataPos+2])|byte2int(moveData[dataPos+3])<<8;
          dataPos+=4+length;
          break;
        }
        default:{
          break;
        }
      }
    }
  }

  private static int byte2int(byte value){
    // Masks to 0..255 so bytes above 127 do not turn negative.
    return value&0x0FF;
  }

  private void exportPgnText(String s){
    // Splitting on whitespace rewraps the text word by word, so runs of spaces inside a comment
    // become single spaces, and each word carries a trailing space.
    StringTokenizer st=new StringTokenizer(s);
    while (st.hasMoreTokens()){
      String word=st.nextToken()+" ";
      // exportPos counts characters on the current line; the break comes before the word that
      // would pass COL_NUM.
      if (exportPos+word.length()>COL_NUM){
        exportStr+=LN;
        exportPos=0;
      }
      exportStr+=word;
      exportPos+=word.length();
    }
  }

  int exportPos=0;
  // A quote or backslash in a tag value is escaped, as parseString reads it back.
  static String escapeTag(String s){
    return s.replace("\\","\\\\").replace("\"","\\\"");
  }

  public String game2Pgn(Game game){
    // All export state is reset so one parser can export several games.
    exportStr="";
    dataPos=0;
    // Starts at 0 because exportGameLine increments moveNum before numbering a move.
    moveNum=0;
    tabNum=0;
    exportPos=0;

    //export tags
    for (int i=0;i<TAGS.size();i++){
      // Standard tags come first in TAGS order, then every other tag in the order game.tags yields
      // its keys, followed by a blank line.
      String value=game.getTag((String)TAGS.get(i));
      if (value!=null){
        exportStr+="["+TAGS.get(i)+" \""+escapeTag(value)+"\"]"+LN;
      }
    }
    Enumeration e=game.tags.keys();
    while (e.hasMoreElements()){
      String name=(String)e.nextElement();
      if (!TAGS_SET.contains(name)){
        exportStr+="["+name+" \""+escapeTag(game.getTag(name))+"\"]"+LN;
      }
    }
    exportStr+=LN;

    String fenTag=game.getTag("FEN");
    int k=0;
    String gt=game.getTag("GameType");
    if (gt!=null){
      for (; k<ChessBase.GAME_TYPES.length;k++){
        if (ChessBase.GAME_TYPES[k].toLowerCase().equals(gt.toLowerCase())){
          break;
        }
      }
    }
    ce.initGame(k);
    initialFen=ce.getFEN();
    fen=initialFen;
    prevFen="";
    tabNum=0;
    wasMove=false;
    // As parse does, a FEN tag sets the start position with or without SetUp.
    if (fenTag!=null){
      fen=fenTag;
      ce.setFEN(fen);
      // One less than parse computes, matching the 0 start: FEN move 5 with Black to move gives 9,
      // incremented to 10 and printed as '5...'.
      moveNum=(ce.getMoveNumber()-1)*2+(ce.isWhiteMove()?0:1);
    }
    prevFen=fen;
    moveData=game.gameData;
    exportGameLine();
    // The Result tag value closes the movetext as its termination marker.
    exportPgnText(game.getTag("Result"));
    exportStr+=LN;
    return exportStr;
  }
} // PgnParser
