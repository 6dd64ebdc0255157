/*
 * Wraps event JSON for a KinesisLogger through a lazily created singleton. init builds the
 * KinesisLogger and passes it credentials rebuilt from paired Base64 arrays. Each submitted event
 * has its JSON text XORed with a repeating key, is hex-encoded, and is sent with the event's
 * session token. Call init before submit; until then submit builds the payload but drops it.
 */
package com.vm5.logger;

import android.content.Context;
import android.util.Base64;

import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/* Adplay Logger Class instance [BEGIN] */
public class AdplayLogger
{
  private static final String TAG = "AdplayLogger";

  private static final boolean debugEnabled = true;

  /**
   * Each array holds two Base64 strings that decodeParts XORs together byte by byte, so neither
   * string alone yields the value.
   */
  private static final String[] encryptionKey = new String[]{
    "gNLtfKfrnkKoxftW2JAL",
    "1r/YBO2YswPMi9Yg6r47"
  };

  private static final String[] accessKeyParts = new String[]{
    "CNsh73NwsDm+zso6PBFm7SR/fjw=",
    "SZBorjoq83L5nosPcFUsrHMtJm0="
  };

  private static final String[] secretKeyParts = new String[]{
    "odlpChy6cKVkXZ5bXOsf4Y8CUhpjyre5jKFhjjYsauZosCtx66ZaQQ==",
    "8bw9YG+PEcM8E9gVD4BwmNZEZWMC/+7axfEW/V5ALqk5yUE9icIPIw=="
  };

  /**
   * volatile lets the double-checked locking in getInstance publish a fully constructed object to
   * other threads.
   */
  private static volatile AdplayLogger instance = null;

  private KinesisLogger kinesisLogger = null;

  protected AdplayLogger()
  {

  }

  public static AdplayLogger getInstance()
  {
    if(instance == null)
    {
      synchronized(AdplayLogger.class)
      {
        if(instance == null)
        {
          instance = new AdplayLogger();
        }
      }
    }

    return instance;
  }

  public void init(Context ctx)
  {
    // Taking the application context keeps the long-lived KinesisLogger from holding the caller's
    // context.
    kinesisLogger = new KinesisLogger(ctx.getApplicationContext());

    // 키 셋팅
    kinesisLogger.setCredentials(this.getAccessKey(), this.getSecretKey());
  }

  public void submit(JSONObject data)
  {
    JSONObject retVal = new JSONObject();

    try {
      // A missing "@session_token" throws JSONException, so nothing is sent and only the empty
      // wrapper is logged.
      String session = data.getString("@session_token");

      retVal.put("@input_src_id", Constants.ADPLAY_SDK_VERSION);
      // The whole original object, session token included, ends up encrypted inside "@data".
      retVal.put("@data", this.encryptAndEncode(data.toString()));

      if(kinesisLogger != null)
      {
        kinesisLogger.submit(retVal.toString(), session);
      }

    }
    catch(JSONException ex)
    {
      if(this.debugEnabled)
        AdLog.e(TAG, "submit: " + retVal.toString());
    }
  }

  private String getAccessKey()
  {
    return decodeParts(accessKeyParts);
  }

  private String getSecretKey()
  {
    return decodeParts(secretKeyParts);
  }

  private String getEncryptionKey()
  {
    return this.decodeParts(encryptionKey);
  }

  private String decodeParts(String[] parts)
  {
    byte[] firstPart = Base64.decode(parts[0], Base64.DEFAULT);
    byte[] secondPart = Base64.decode(parts[1], Base64.DEFAULT);
    // The output is sized by the first part but filled over the second part's length, so both
    // parts must decode to the same number of bytes.
    byte[] decoded = new byte[firstPart.length];

    for(int i = 0; i < secondPart.length; ++i)
    {
      // Apply XOR
      decoded[i] = (byte)(firstPart[i] ^ secondPart[i]);
    }

    // Uses the platform default charset.
    return new String(decoded);
  }

  private String encryptAndEncode(String data)
  {
    // The key is decoded again on every call; nothing is cached.
    byte[] encrypted = this.xorEncrypt(data,this.getEncryptionKey());

    return this.bytesToHex(encrypted);
  }
  
  private byte[] xorEncrypt(String plainText, String key)
  {
    byte[] retVal = null;

    try {
      byte[] plainTextBytes = plainText.getBytes("UTF-8");
      byte[] keyBytes = key.getBytes("US-ASCII");
      retVal = new byte[plainTextBytes.length];

      for(int i = 0; i < plainTextBytes.length; ++i)
      {
        // Apply XOR
        retVal[i] = (byte)(plainTextBytes[i] ^ keyBytes[i % keyBytes.length]);
      }

    }
    catch(UnsupportedEncodingException ex)
    {
      if(this.debugEnabled)
        AdLog.e(TAG, "encrypt: " + ex);
      retVal = null;
    }

    return retVal;
  }

  private String toHex(String data)
  {
    String retVal = "";

    // Empty input, or an encoding failure, yields "".
    if(data.equals("") == false)
    {
      try {
        byte[] dataBytes = data.getBytes("UTF-8");

        retVal = this.bytesToHex(dataBytes);
      }
      catch(UnsupportedEncodingException ex)
      {
        if (this.debugEnabled)
          AdLog.e(TAG, "toHex: " + ex);
      }
    }

    return retVal;
  }

  private String bytesToHex(byte[] data)
  {
    String retVal = "";

    // A null result from xorEncrypt becomes "", which submit then sends as "@data".
    if(data == null)
    {
      return retVal;
    }
    else
    {
      // Signum 1 reads the bytes as an unsigned magnitude, so leading zero bytes vanish. For
      // example, {0x00, 0x0A} formats as "a", and the padding below turns it into "0a", not
      // "000a".
      retVal = String.format("%x", new BigInteger(1, data));

      // 홀수일 경우 맨 앞에 0을 넣어준다.
      if(retVal.length() % 2 != 0)
      {
        retVal = "0" + retVal;
      }
    }

    return retVal;
  }
}
/* Adplay Logger Instance [END] */
