package b21client;

import java.util.Properties;
import java.util.StringTokenizer;

public class ChatMessage {
   public static Properties SMILEYS = new Properties();
   static {
      // initialize the smiley set
      SMILEYS.put(":)",   "10");
      SMILEYS.put(";)",   "11");
      SMILEYS.put(":-)",  "10");
      SMILEYS.put(";-)",  "11");
      SMILEYS.put("8-o",  "12");
      SMILEYS.put("8-O",  "12");
      SMILEYS.put(";-b",  "13");
      SMILEYS.put(":-(",  "14");
      SMILEYS.put(":(",   "14");
      SMILEYS.put(":->",  "15");
      SMILEYS.put(":-D",  "15");
      SMILEYS.put(":D",   "15");
      SMILEYS.put(":->>", "16");
      SMILEYS.put(":-b",  "17");
      SMILEYS.put(":-p",  "18");
      SMILEYS.put(":-P",  "18");
      SMILEYS.put(">:-)", "19");
      SMILEYS.put("8-)",  "20");
      SMILEYS.put(">:-(", "21");
      SMILEYS.put("?:-|", "22");
      SMILEYS.put(">:-E", "23");
      SMILEYS.put("|-o",  "24");
      SMILEYS.put("|-O",  "24");
      SMILEYS.put(":-]",  "25");
      SMILEYS.put("=)",   "26");
      SMILEYS.put("8-]",  "27");
      SMILEYS.put(":-[",  "28");
      SMILEYS.put("x-p",  "29");
      SMILEYS.put("x-P",  "29");
      SMILEYS.put("X-p",  "29");
      SMILEYS.put("X-P",  "29");
      SMILEYS.put("&-(",  "30");
      SMILEYS.put(":-(~", "31");
      SMILEYS.put(":-}", "32");
      SMILEYS.put(":o)", "34");
      SMILEYS.put("|-(", "36");
      SMILEYS.put("[])", "37");
   }

   public String nickname;
   public String message;
   public int messageType;
   public boolean hasLinks;
   public boolean hasImages;

   /*
    * Constructor. Will take simple-messages and convert them into HTMLmessages.
    */
   public ChatMessage(String nickname, String message, int messageType) {
      this.nickname = nickname;
      this.messageType = messageType;
      if (message.indexOf(":href") != -1)
         this.hasLinks = true;
      else
         this.hasLinks = false;
      if (message.indexOf(":img") != -1)
         this.hasImages = true;
      else
         this.hasImages = false;
      this.message = convertToHtml(message);
   }
   
   /*
    * Convert the given message's style tags to HTML.
    */
   public static String convertToHtml(String msg) {
      try {
         int start;
         int end;
         int sep;
         int count;
         String sContent;
         String sUrl;
         
         // CONVERSION LINKS
         // start search for ':href"
         start = msg.indexOf(":href=");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(": ", start + 1);
            if (end < 0)
               end = msg.length();
            sep = msg.indexOf("|", start + 1);
            if (sep > 0) {
               // hyperreference with description
               // cut down to :href=<DESCRIPTION>|<URL>:
               // at the end of the message the closing ":" is its last character
               if (end == msg.length())
                  end--;
               sUrl = msg.substring(sep + 1, end);
               sContent  = msg.substring(start + 6, sep); // strip ":href=" (6 chars)
               // replace all underscores with blanks
               sContent = sContent.replaceAll("_", " ");
               msg = msg.substring(0, start) +
                     " <a href=\""  + sUrl + "\">"  + 
                     sContent       + "</a>"        + 
                     msg.substring(end + 1);
            } else {
               // direct link
               // cut down to :href=<URL>: and remove it all
               msg = msg.substring(0, start) + " " + msg.substring(end);
            }
            // next occurrence
            start = msg.indexOf(":href=", start + 1);
            count++;
         }

         // CONVERSION IMAGES
         // start search for ':img"
         start = msg.indexOf(":img=");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(": ", start + 1);
            if (end < 0)
               end = msg.length();   
            sep = msg.indexOf("|", start + 1);
            if (sep > 0) {
               // hyperreference with image
               // cut down to :img=<IMAGE>|<URL>:
               if (end == msg.length()) {
                  sUrl = msg.substring(sep + 1, end - 1);
                  sContent  = msg.substring(start + 5, sep);
                  msg = msg.substring(0, start) + 
                        " <a href=\"" + sUrl + "\"><img src=\"" + sContent + "\"/></a>" + 
                        msg.substring(end);
               } else {
                  sUrl = msg.substring(sep + 1, end);
                  sContent  = msg.substring(start + 5, sep); // strip ":img=" (5 chars)
                  msg = msg.substring(0, start) + 
                        " <a href=\"" + sUrl + "\"><img src=\"" + sContent + "\"/></a>" + 
                        msg.substring(end + 1);
               }
            } else {
               // direct embedded image
               // cut down to :img=<URL>:, eliminate ":img=" and final ":", enclose with <img src="...">
               if (end == msg.length()) {
                  sContent  = msg.substring(start + 5, end - 1);
                  msg = msg.substring(0, start) + 
                        "<img src=\"" + sContent + "\"/>" + 
                        msg.substring(end);
               } else {
                  sContent  = msg.substring(start + 5, end);
                  msg = msg.substring(0, start) + 
                        "<img src=\"" + sContent + "\"/>" + 
                        msg.substring(end + 1);
               }
            }
            // next occurrence
            start = msg.indexOf(":img=", start + 1);
            count++;
         }

         // CONVERSION SMILEYS
         // start search for ":sm"
         start = msg.indexOf(":sm");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(": ", start + 1);
            if (end < 0)
               end = msg.length();
            if (end == msg.length()) {
               sUrl = msg.substring(start + 1, end - 1) + ".gif";
               msg = msg.substring(0, start) + "<img src=\"assets/smiles/" + sUrl + "\"/>" + msg.substring(end);
            } else {
               sUrl = msg.substring(start + 1, end) + ".gif";
               msg = msg.substring(0, start) + "<img src=\"assets/smiles/" + sUrl + "\"/>" + msg.substring(end + 1);
            }
            // next occurrence
            start = msg.indexOf(":sm", start + 1);
            count++;
         }

         // CONVERSION FORMAT:BOLD
         // start search for ":ft#b:"
         start = msg.indexOf(":ft#b:");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(":ft#b:", start + 1);
            if (end < 0)
               end = msg.length();
            
            // occurrence found
            // cut down to :ft#b:<TEXT>:ft#b:, replace all parts
            if (end == msg.length()) {
               msg = msg.substring(0, start) + "<b>" + msg.substring(start + 6) + "</b>";
               // no more occurrences, exit
               start = -1;
            } else {
               msg = msg.substring(0, start) + "<b>" + msg.substring(start + 6, end) + "</b>" + msg.substring(end + 6);
               // next occurrence
               start = msg.indexOf(":ft#b:", end + 1);
            }
            count++;
         }

         // CONVERSION FORMAT:ITALIC
         // start search for ":ft#i:"
         start = msg.indexOf(":ft#i:");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(":ft#i:", start + 1);
            if (end < 0)
               end = msg.length();
            
            // occurrence found
            // cut down to :ft#i:<TEXT>:ft#i:, replace all parts
            if (end == msg.length()) {
               msg = msg.substring(0, start) + "<i>" + msg.substring(start + 6) + "</i>";
               // no more occurrences, exit
               start = -1;
            } else {
               msg = msg.substring(0, start) + "<i>" + msg.substring(start + 6, end) + "</i>" + msg.substring(end + 6);
               // next occurrence
               start = msg.indexOf(":ft#i:", end + 1);
            }
            count++;
         }

         // CONVERSION FORMAT:BOLDITALIC
         // start search for ":ft#bi:"
         start = msg.indexOf(":ft#bi:");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(":ft#bi:", start + 1);
            if (end < 0)
               end = msg.length();
            
            // occurrence found
            // cut down to :ft#bi:<TEXT>:ft#bi:, replace all parts
            if (end == msg.length()) {
               msg = msg.substring(0, start) + "<b><i>" + msg.substring(start + 7) + "</i></b>";
               // no more occurrences, exit
               start = -1;
            } else {
               msg = msg.substring(0, start) + "<b><i>" 
                                             + msg.substring(start + 7, end)        
                                             + "</i></b>" + msg.substring(end + 7);
               // next occurrence
               start = msg.indexOf(":ft#bi:", end + 1);
            }
            count++;
         }

         // CONVERSION FONTCOLOR
         // start search for ":col#"
         start = msg.indexOf(":col#");
         count = 0;
         while (start >= 0 && count < 100) {
            end = msg.indexOf(":col#", start + 1);
            if (end < 0)
               end = msg.length();
            
            if (end == msg.length()) {
               sep = msg.indexOf(":", start + 1);
               sContent = msg.substring(start + 4, sep);
               msg = msg.substring(0, start) + 
                     "<font color=\"" + sContent + "\">" +  msg.substring(sep + 1) + 
                     "</font>";   
               start = -1;
            } else {
               // replace end 
               sep = msg.indexOf(":", start + 1);
               sContent = msg.substring(start + 4, sep);
               msg = msg.substring(0, start) + 
                     "<font color=\"" + sContent + "\">" +  msg.substring(sep + 1, end) +
                     "</font>" + 
                     msg.substring(msg.indexOf(":", end + 1) + 1);
               // next occurrence
               start = msg.indexOf(":col#", end + 1);
            }
            count++;
         }

         // CONVERSION FORMATEND
         msg = msg.replaceAll(":ft#:", "");
         
         // CONVERSION BRS
         msg = msg.replaceAll(":br:", "<br/>");
         
         // CONVERSION SMILEYS
         // plain-text smileys separated by blanks or line breaks
         StringTokenizer st = new StringTokenizer(msg, " \n", false);
         while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (SMILEYS.containsKey(token)) {
               // only whole tokens: the same characters inside a longer word or smiley stay
               msg = msg.replaceAll("(?<![^ \n])\\Q" + token + "\\E(?![^ \n])", "<img src=\"assets/smiles/sm" + SMILEYS.get(token) + ".gif\"/>");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return msg;
   }

   /*
    * Will validate the message entered by the user. Works on a simple
    * syntactic level.
    */
   public static String validateUserInput(String msg) {
      // cut down to 255 chars
      if (msg.length() > 255)
         msg = msg.substring(0, 255);
      
      // cut down the \n
      msg = msg.replace("\n", " ");
      
      int start;
      int end;

      // cut down all occurring ":img=" tags
      start = msg.indexOf(":img=");
      while (start >= 0) {
         end = msg.indexOf(": ", start + 1);
         if (end < 0)
            end = msg.length();
         msg = msg.substring(0, start) + " " + msg.substring(end);
         start = msg.indexOf(":img=");
      }

      // cut down all occurring ":href=" tags
      start = msg.indexOf(":href=");
      while (start >= 0) {
         end = msg.indexOf(": ", start + 1);
         if (end < 0)
            end = msg.length();
         msg = msg.substring(0, start) + " " + msg.substring(end);
         start = msg.indexOf(":href=");
      }

      // cut down all occurring ":col#" tags
      // the tag ends either right after ":col#" or after a six-character color, on the next ":"
      start = msg.indexOf(":col#");
      while (start >= 0) {
         int cut = start + 5;
         if (start + 5 < msg.length() && msg.charAt(start + 5) == ':')
            cut = start + 5 + 1;
         else if (start + 5 + 6 < msg.length() && msg.charAt(start + 5 + 6) == ':')
            cut = start + 5 + 6 + 1;
         msg = msg.substring(0, start) + msg.substring(cut);
         start = msg.indexOf(":col#");
      }

      // clean up the ":br:"-commands
      start = msg.indexOf(":br:");
      while (start >= 0) {
         msg = msg.substring(0, start) 
               + (start + 4 < msg.length() ? msg.substring(start + 4) : "");
         start = msg.indexOf(":br:");
      }

      // clean up the ":col#"-commands
      start = msg.indexOf(":col#");
      while (start >= 0) {
         end = msg.indexOf(':', start + 1);
         if (end < 0)
            end = msg.length();
         msg = msg.substring(0, start) + msg.substring(end);
         start = msg.indexOf(":col#");
      }
      
      // clean up the ":bg#"-commands
      start = msg.indexOf(":bg#");
      while (start >= 0) {
         end = msg.indexOf(':', start + 1);
         if (end < 0)
            end = msg.length();
         msg = msg.substring(0, start) + msg.substring(end);
         start = msg.indexOf(":bg#");
      }
      
      // clean up the ":ft#"-commands
      start = msg.indexOf(":ft#");
      while (start >= 0) {
         end = msg.indexOf(':', start + 1);
         if (end < 0)
            end = msg.length();
         msg = msg.substring(0, start) + msg.substring(end);
         start = msg.indexOf(":ft#");
      }
     
      return msg;
   }

}
