package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler
  implements CallbackHandler
{
  public Krb5CallbackHandler() {}
  
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    if (callbacks == null) return;
    NameCallback nameCallback = null;
    PasswordCallback passwordCallback = null;
    TextInputCallback textInputCallback = null;
    PropertyResource propertyResource = PropertyResource.getGeneralInstance();
    for (int i = 0; i < callbacks.length; i++) {
      if ((callbacks[i] instanceof NameCallback)) {
        nameCallback = (NameCallback)callbacks[i];
      } else if ((callbacks[i] instanceof PasswordCallback)) {
        passwordCallback = (PasswordCallback)callbacks[i];
      } else if ((callbacks[i] instanceof TextInputCallback)) {
        textInputCallback = (TextInputCallback)callbacks[i];
      } else if ((callbacks[i] instanceof TextOutputCallback))
      {
        TextOutputCallback textOutputCallback = (TextOutputCallback)callbacks[i];
        String labelKey = null;
        switch (textOutputCallback.getMessageType()) {
        case TextOutputCallback.INFORMATION: 
          labelKey = propertyResource.getString(messageKeys[0]);
          break;
        case TextOutputCallback.WARNING: 
          labelKey = propertyResource.getString(messageKeys[2]);
          break;
        case TextOutputCallback.ERROR: 
          labelKey = propertyResource.getString(messageKeys[3]);
          break;
        default: 
          labelKey = propertyResource.getString(messageKeys[1]);
        }
        
        String label = propertyResource.getString(labelKey);
        
        System.out.println(label + " " + textOutputCallback.getMessage() + "\n");
        
        System.out.flush();
      }
      else {
        throw new UnsupportedCallbackException(callbacks[i]);
      }
    }
    if (nameCallback != null) {
      System.err.print(nameCallback.getPrompt());
      System.err.flush();
      nameCallback.setName(readLine());
    }
    
    if (passwordCallback != null) {
      System.err.print(passwordCallback.getPrompt());
      System.err.flush();
      char[] password = Password.readPassword(System.in);
      if (password != null) {
        passwordCallback.setPassword(password);
      }
    }
    if (textInputCallback != null) {
      System.err.print(textInputCallback.getPrompt());
      System.err.flush();
      textInputCallback.setText(readLine());
    }
  }
  
  // Reads one line byte by byte, so that nothing typed after it is taken; null at end of input.
  private static String readLine() throws IOException
  {
    char[] line = Password.readPassword(System.in);
    return line == null ? null : new String(line);
  }
  
  // Reverses the XOR obfuscation applied to the stored message keys.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0: 
        mask = 89;
        break;
      case 1: 
        mask = 71;
        break;
      case 2: 
        mask = 72;
        break;
      case 3: 
        mask = 63;
        break;
      default: 
        mask = 70;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  private static final String[] messageKeys = { decode(""), decode(""), decode(""), decode("") };
}
