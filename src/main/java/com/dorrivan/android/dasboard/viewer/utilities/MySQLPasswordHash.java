/*
 * Hashes a password in two stages. A rolling 64-bit mix runs over its characters, skipping spaces
 * and tabs, and produces two values. Each is masked to 31 bits and written as zero-padded 8-digit
 * hex, and the two are joined into 16 characters. That text is passed to SimpleMD5.MD5, and the
 * method returns null if that step throws.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class MySQLPasswordHash 
{
   public static String EncryptPassword( String password )
   {
      long nr  = 0x50305735L;
      long nr2 = 0x12345671L;
      long add = 7;
      
      // A null password throws NullPointerException.
      char[] characters = password.toCharArray();
      
      for( char current_char : characters )
      {
         if( ( current_char != ' ' ) && ( current_char != '\t' ) )
         {
            long tmp = current_char;
            nr ^= ( ( ( ( nr & 63 ) + add ) * tmp ) + ( nr << 8 ) );
            nr2 += ( nr2 << 8 ) ^ nr;
            add += tmp;
         }
      }
      
      long first = nr &  0x7fffffffL; 
      long second = nr2 & 0x7fffffffL;
    
      String firstString = Long.toHexString( first );
      String secondString = Long.toHexString( second );
      
      // Padding keeps each half at eight digits, so 1a3f becomes 00001a3f.
      while ( firstString.length( ) < 8 )
      {
         firstString = "0" + firstString;
      }
      
      while ( secondString.length( ) < 8 )
      {
         secondString = "0" + secondString;
      }
      
      String results = firstString+secondString;

      try 
      {
         results = SimpleMD5.MD5( results );
      } 
      catch (NoSuchAlgorithmException ne) 
      {
         ne.printStackTrace();
         results = null;
      }
      catch (UnsupportedEncodingException uce)
      {
         uce.printStackTrace();
         results = null;
      }
      
      return results;
   }
}
