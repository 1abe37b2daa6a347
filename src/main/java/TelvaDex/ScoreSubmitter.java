package TelvaDex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter extends Thread
{
  private static final int TOKEN_LENGTH = 16;
  private static final int TOKEN_PAIR_LENGTH = TOKEN_LENGTH*2;
  private static final int MAX_RETRIES = 3;
  private static final int SCORE_MODE = 0;   // send score method
  private static final int INFO_MODE  = 1;   // fetch score info

  // server responses
  public static final int STATUS_ERROR       = 0;       // no response, short response or connection error
  public static final int STATUS_OK          = 1;       // server answered "ok"
  public static final int STATUS_LIMITED     = 2;       // server answered "ok;<value>"
  public static final int STATUS_INVALID     = 3;       // invalid request error
  public static final int STATUS_TOKEN_ERROR = 4;       // error still reported after all retries

  private char[] seed = {          // client seed for the random token
    '\u002d', '\u0007', '\u0023', '\u0022', '\u002d', '\u0005', '\u0006', '\r',
    '\u0007', '\u0029', '\u002a', '\u0028', '\u002c', '\n', '\u0006', '\u000b'
  };
  private char[] urlBase = {       // encoded base url
    '\u0068', '\u001c', '\u0068', '\u0018', '\u0022', '\r', '\u0022', '\u0055', '\u0022',
    '\u0055', '\u007b', '\u0008', '\u006b', '\u0004', '\u0076', '\u0013', '\u0060', '\u004e',
    '\u002b', '\u0053', '\u0032', '\u005f', '\u002f', '\u0043', '\u0026', '\u0009', '\u007a',
    '\u0011', '\u007e', '\u000c', '\u0069', '\u0047', '\u0037', '\u005f', '\u002f', '\u0010'
  };
  private char[] scoreKeyPart = { '\u0026', '\u0055', '\u0036', '\u0059', '\u002b', '\u004e', '\u0073' };  // encoded score parameter
  private char[] gameKeyPart  = { '\u0026', '\u0041', '\u0020', '\u004d', '\u0028', '\u0015' };  // encoded game parameter
  private char[] tokenKeyPart = { '\u0026', '\u0052', '\u003d', '\u0056', '\u0033', '\u005d', '\u0060' };  // encoded token parameter

  private String gameId = null;
  private int mode;   //  send score / fetch new info
  public int score; // sending score
  public String playerName = null; // playerName sending
  public String playerEmail = null; // playerEmail sending
	public String response = null; // returns raw server response
  boolean finished;   // thread is finished?
  private Random random;

  //////////////////////////////////////////////////////////////
  // results from server (valid after thread is finished)

  public int status;       // -1 before any result, else one of the STATUS_ values
  public int serverValue;  // STATUS_LIMITED: value sent after "ok;"

	// Initializes ScoreSubmitter thread for sending a score
  public ScoreSubmitter(int s, String pn, String pe)
  {		
    score = s;
    playerName = pn;
    playerEmail = pe;
    random = new Random();
    mode = SCORE_MODE; // send score mode
    gameId = "MazerrM";
    response = "";
    finished = false;
    status = -1; // no result yet
    serverValue = 0; // no value
  }
	
  // Constructor for sending game ID to request INFO_MODE 
  public ScoreSubmitter() {
    score = 6000; // sending score
    playerName = "";
    playerEmail = "";
    random = new Random();
    mode = INFO_MODE; //  info mode
    gameId = "MazerrM";
		response = "";
    finished = false;
    status = -1; // no result yet
    serverValue = 0; // no value
  }
	
  //////////////////////////////////////////////////////////////////////////////////
  // Decode string, used to decode urlBase, scoreKeyPart, gameKeyPart, tokenKeyPart.
  
  private final String decodeChars( char[] srcChars )
  {
    String out = "";
    char prev_xor_key = 0;
    
    for (int i=0; i<srcChars.length; i++) {
      char temp = srcChars[i];
      out =  out + String.valueOf ( (char) (srcChars[i] ^ prev_xor_key) );
      prev_xor_key = temp;
    }
    return out;
  }

  ///////////////////////////////////////////////////////////////////////
  // Percent-encodes a query value as UTF-8, so that spaces, '&' and '=' stay inside it

  private static final String encodeValue( String value )
  {
    StringBuffer sb = new StringBuffer();
    byte[] bytes;
    try {
      bytes = String.valueOf(value).getBytes("UTF-8");
    } catch (IOException e) {
      bytes = String.valueOf(value).getBytes();
    }
    for (int i=0; i<bytes.length; i++) {
      int b = bytes[i] & 0xff;
      if ((b>='a' && b<='z') || (b>='A' && b<='Z') || (b>='0' && b<='9') || "-_.@".indexOf(b)!=-1) {
        sb.append((char) b);
      } else {
        sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
      }
    }
    return sb.toString();
  }

  ///////////////////////////////////////////////////////////////////////
  // Reads the page at urlString, returns null on failure
  
  public static final String fetchUrl( String urlString ) throws IOException
  {
    HttpConnection c = null;
    InputStream is = null;
    String result = null;
    try 
    {
      c = (HttpConnection) Connector.open(urlString, Connector.READ_WRITE,true);
      c.setRequestMethod(HttpConnection.GET);
      c.setRequestProperty("Accept", "text/html");
      c.setRequestProperty("Connection", "close");
      
      int rc = c.getResponseCode();
      if (rc != HttpConnection.HTTP_OK) {  
        throw new IOException("HTTP response code: " + rc);
      }
      try {
        is = c.openInputStream();
      } catch (Exception e) {  } 

			int length = (int)c.getLength();
      if (length > 0) {
        byte[] responseData = new byte[length];
        is.read(responseData);
        result = new String(responseData);
      } else {
				// If content length is not set, read till EOF.
        int ch;

				StringBuffer sb = new StringBuffer();				
        while ((ch = is.read()) != -1) {
          sb.append((char) ch);
        }
        result = sb.toString();
      }
    } catch (Exception e) {
        result = null;
    } finally {

      if (is != null) {
        is.close();
      }
      if (c != null) {
        c.close();
      }
    }
    return result;
  } // static method fetchUrl(urlString)

  /*
    Thread for sending or reading score from the score server...
  */

  public final void run()
  {
    // Send score mode
    if (mode == SCORE_MODE) {
      boolean retry = true;
      int retries = MAX_RETRIES;
			boolean notfinished = true;

      while (retry)
      {
        retry = false;
        String theUrl = decodeChars(urlBase) + "jmeno=" + encodeValue(this.playerName) + "&email=" + encodeValue(this.playerEmail) + decodeChars(scoreKeyPart) + String.valueOf(score) + decodeChars(gameKeyPart) + gameId + decodeChars(tokenKeyPart) + randomToken();
        String resp = null;
        try {
          retries--;
          notfinished = false;
          resp = ScoreSubmitter.fetchUrl(theUrl);
					response = resp; // return response
          if (resp != null) { // response is OK

						// Parse server response
						if (resp.length() >= 2) {			

							if (resp.indexOf(';')!=-1 // invalid request
								 && resp.indexOf(',')!=-1) {
								status = STATUS_INVALID;
								notfinished = false;			
							}
							else if ( (resp.getBytes()[0]=='o' || resp.getBytes()[0]=='O')
									 && (resp.getBytes()[1]=='k' || resp.getBytes()[1]=='K') ) {
                notfinished = false;			
								status = STATUS_OK;  // "ok", or "ok;value"

								if (resp.length()>=4 && resp.getBytes()[2]==';') {  // extract value after ';'
									status = STATUS_LIMITED;
									serverValue = (Integer.valueOf(resp.substring(3).trim())).intValue();
								}
							}
							else if ( (resp.getBytes()[0]=='e' || resp.getBytes()[0]=='E')
									 && (resp.getBytes()[1]=='r' || resp.getBytes()[1]=='R')
									 && resp.length()>=5 ) { 
								notfinished = false;			

								status = STATUS_ERROR;
								if (resp.length()>=10 && (resp.getBytes()[5]=='e' || resp.getBytes()[5]=='E')) {
									if (retries>0)
										notfinished = true; // retry while tries are left
									else 
			    					status = STATUS_TOKEN_ERROR; // still problem
								}
							}
							else {  // Can't understand response, give up and keep status
								notfinished = false;
							}
						}
						else {
							notfinished = false;
							status = STATUS_ERROR;
						}  
					} else { 
            // No response
						notfinished = false;
						status = STATUS_ERROR;
          }
        } catch (IOException e) {   // Unable to connect to the game-stats server
             notfinished = false;
						 status = STATUS_ERROR;
        }

				if (notfinished) {
          retry = true;
				}
			} // while(retry)

			finished = true;
    }
    // Info mode..
    else if (mode == INFO_MODE)
    {
      String theUrl = decodeChars(urlBase) + "game=" + gameId; 
      String result = null;
      try 
      {
        result = ScoreSubmitter.fetchUrl(theUrl);
				response = result;
      } catch (IOException e) {
				response = null;
        status = STATUS_ERROR; 
			}
      if (result != null) 
        status = STATUS_OK;
      else
        status = STATUS_ERROR;
      finished = true;   
    }
  }

  //////////////////////////////////////////////////
  // Random token generator
  
  private final String randomToken()
  {
    char token[] = new char[TOKEN_PAIR_LENGTH];
    for (int i=0; i<TOKEN_LENGTH; i++) {
      int n = Math.abs( random.nextInt() % 16);
      token[ i*2 ]  = (char) ((seed[i] ^ n) + 'A'); 
      token[ i*2 + 1 ] = (char) (n + 'A');      
    }
    
    String result = ""; 
    for (int i=0; i<TOKEN_PAIR_LENGTH; i++) {
      result = result + token[i];
    }
    
    return result;
  } 

} // class ScoreSubmitter
