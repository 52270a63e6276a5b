/*
 * Implements the phone side of pairing with a computer and the unwrapping of history keys. An
 * instance holds one Identity, one Clock and at most one ticket: request() builds the label and
 * public keys to send, acceptTicket() stores the ticket that comes back, claimRequest() signs that
 * ticket, and openResult() decrypts the session the computer returns. The static helpers validate
 * numbers and base64, derive keys with HMAC-SHA256 and open AES-GCM envelopes; openHistoryKey uses
 * them without any instance state. stop() drops the ticket, and the four pairing methods fail
 * after it.
 */
package am.iri.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ticket keeps the id, nonce, fingerprint and expiry from acceptTicket(); X_PREFIX is the 12-byte
 * prefix that xRaw() requires.
 */
public final class PhoneLink {private static final byte[] X_PREFIX={48,42,48,5,6,3,43,101,110,3,33,0};private final Identity identity;private final Clock clock;private JSONObject ticket;private boolean stopped;
/**
 * Deep comparison in which key order doesn't matter; numbers are compared by their text, so
 * Integer 1 equals Long 1 but not Double 1.0 ("1" vs "1.0").
 */
static boolean same(Object first,Object second){
 if(first==second) return true;
 if(first==null||second==null) return false;
 if(first instanceof JSONObject&&second instanceof JSONObject){JSONObject left=(JSONObject)first,right=(JSONObject)second;if(left.length()!=right.length())return false;for(Iterator<String> it=left.keys();it.hasNext();){String key=it.next();if(!right.has(key)||!same(left.opt(key),right.opt(key)))return false;}return true;}
 if(first instanceof JSONArray&&second instanceof JSONArray){JSONArray left=(JSONArray)first,right=(JSONArray)second;if(left.length()!=right.length())return false;for(int item=0;item<left.length();item++)if(!same(left.opt(item),right.opt(item)))return false;return true;}
 if(first instanceof Number&&second instanceof Number)return first.toString().equals(second.toString());
 return first.equals(second);
}
 static void need(boolean condition,String reason){if(!condition)throw new IllegalArgumentException(reason);}
 /**
  * Only a JSON Number that is finite, whole, non-negative and at most the maximum passes; 2.5
  * fails because it differs from its long value 2, and the string "5" fails as a non-Number.
  */
 static long integer(JSONObject source,String property,long maximum)throws Exception{Object value=source.get(property);need(value instanceof Number,"invalid_link_number");double number=((Number)value).doubleValue();long integer=((Number)value).longValue();need(Double.isFinite(number)&&number==integer&&integer>=0&&integer<=maximum,"invalid_link_number");return integer;}
 /**
  * The length cap is the base64 length of the maximum; for 262144 bytes it is 262146/3*4 = 349528
  * characters. Re-encoding must reproduce the input exactly, so missing padding, whitespace or
  * non-canonical trailing bits are rejected.
  */
 static byte[] bytes(String value,int minimum,int maximum)throws Exception{need(value!=null&&value.length()<=(maximum+2L)/3*4,"invalid_link_bytes");byte[] decoded=Base64.getDecoder().decode(value);need(decoded.length>=minimum&&decoded.length<=maximum&&Base64.getEncoder().encodeToString(decoded).equals(value),"invalid_link_bytes");return decoded;}
 /**
  * The decoded value must be exactly 44 bytes with the 12-byte prefix; the remaining 32 bytes are
  * returned.
  */
 static byte[] xRaw(String encoded)throws Exception{byte[] der=bytes(encoded,44,44);need(Arrays.equals(Arrays.copyOf(der,12),X_PREFIX),"invalid_link_key");return Arrays.copyOfRange(der,12,44);}
 /**
  * org.json writes "/" as "\/"; undoing that keeps slashes plain in the bytes that are hashed or
  * authenticated.
  */
 static byte[] json(Object value){return value.toString().replace("\\/","/").getBytes(StandardCharsets.UTF_8);}
 static String hash(byte[] bytes)throws Exception{StringBuilder out=new StringBuilder();for(byte one:MessageDigest.getInstance("SHA-256").digest(bytes))out.append(String.format(Locale.ROOT,"%02x",one&255));return out.toString();}
 /**
  * The secret must be 32 bytes that are not all zero. The two HMAC steps are HKDF-SHA256 extract
  * with the salt, then expand with label plus byte 1, giving one 32-byte key; the intermediate key
  * is zeroed afterwards.
  */
 static byte[] derive(byte[] secret,String salt,String label)throws Exception{need(secret!=null&&secret.length==32,"invalid_link_agreement");boolean nonzero=false;for(byte one:secret)nonzero|=one!=0;need(nonzero,"invalid_link_agreement");Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8),"HmacSHA256"));byte[] pseudo=mac.doFinal(secret);try{mac.init(new SecretKeySpec(pseudo,"HmacSHA256"));byte[] labelBytes=label.getBytes(StandardCharsets.UTF_8);byte[] input=Arrays.copyOf(labelBytes,labelBytes.length+1);input[labelBytes.length]=1;return mac.doFinal(input);}finally{Arrays.fill(pseudo,(byte)0);}}
 /**
  * Java's GCM expects the 16-byte tag after the ciphertext, so both are joined into one array; a
  * wrong key, nonce, tag or AAD makes doFinal throw. The working copies are zeroed, and the
  * returned plaintext is the caller's to clear.
  */
 static byte[] decrypt(byte[] key,JSONObject value,byte[] aad,int minimum,int maximum)throws Exception{byte[] nonce=bytes(value.getString("nonce"),12,12),tag=bytes(value.getString("tag"),16,16),encrypted=bytes(value.getString("ciphertext"),minimum,maximum),sealed=Arrays.copyOf(encrypted,encrypted.length+16);System.arraycopy(tag,0,sealed,encrypted.length,16);Cipher cipher=null;try{cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,nonce));cipher.updateAAD(aad);return cipher.doFinal(sealed);}finally{Arrays.fill(encrypted,(byte)0);Arrays.fill(sealed,(byte)0);}}
 private void active(){PhoneLink.need(!stopped,"phone_link_stopped");}
 public PhoneLink(Identity identity,Clock clock){if(identity==null||clock==null)throw new IllegalArgumentException("invalid_link_identity");this.identity=identity;this.clock=clock;}
 /**
  * The label must be non-blank, at most 80 characters and free of control characters, and it is
  * sent trimmed. HistoryKey.verify receives the hash of a tagged JSON array of both keys before
  * they are returned.
  */
 public synchronized JSONObject request(String name,String platform)throws Exception{active();need(("android".equals(platform)||"ios".equals(platform))&&name!=null&&!name.trim().isEmpty()&&name.length()<=80&&!Pattern.compile("[\\x00-\\x1f\\x7f]").matcher(name).find(),"invalid_phone_label");String signing=identity.signingPublicKey(),encryption=identity.encryptionPublicKey();HistoryKey.verify(signing,encryption,hash(json(new JSONArray().put("iri-computer-v1").put(signing).put(encryption))));return new JSONObject().put("label",name.trim()).put("platform",platform).put("publicKey",signing).put("encryptionKey",encryption);}
 /**
  * The expiry must fall within 180000 ms after clock.now(). A second call must repeat the stored
  * id, nonce and expiry, so re-accepting the same ticket works but a different one fails with
  * phone_ticket_changed; the fingerprint is not compared.
  */
 public synchronized String acceptTicket(JSONObject value)throws Exception{active();String id=value.getString("id"),nonce=value.getString("nonce"),fingerprint=value.getString("fingerprint");long expires=integer(value,"expires",9_007_199_254_740_991L);need(HistoryExport.uuid(id)&&nonce.matches("[A-Za-z0-9_-]{43}")&&expires>clock.now()&&expires<=clock.now()+180_000,"invalid_phone_ticket");HistoryKey.verify(identity.signingPublicKey(),identity.encryptionPublicKey(),fingerprint);if(ticket!=null)need(ticket.getString("id").equals(id)&&ticket.getString("nonce").equals(nonce)&&ticket.getLong("expires")==expires,"phone_ticket_changed");ticket=new JSONObject().put("id",id).put("nonce",nonce).put("fingerprint",fingerprint).put("expires",expires);return "iri://link-computer?v=1&id="+id+"&key="+fingerprint;}
 /**
  * Signs "iri-desktop-pairing-v1", the ticket id and the nonce joined by newlines; anything other
  * than a 64-byte signature is rejected, and the raw signature is zeroed after it is encoded.
  */
 public synchronized JSONObject claimRequest()throws Exception{active();need(ticket!=null&&ticket.getLong("expires")>clock.now(),"phone_ticket_expired");byte[] signature=identity.sign(("iri-desktop-pairing-v1\n"+ticket.getString("id")+"\n"+ticket.getString("nonce")).getBytes(StandardCharsets.UTF_8));try{need(signature!=null&&signature.length==64,"invalid_phone_proof");return new JSONObject().put("id",ticket.getString("id")).put("signature",Base64.getEncoder().encodeToString(signature));}finally{if(signature!=null)Arrays.fill(signature,(byte)0);}}
 /**
  * The ticket id serves as both the derivation salt and the AES-GCM AAD, and the plaintext may be
  * 1 to 2048 bytes. The session expiry may be at most 31 days ahead (31*86400000 ms). linkId in
  * the result comes from the ticket, not from the decrypted session.
  */
 public synchronized JSONObject openResult(JSONObject result)throws Exception{active();need(ticket!=null&&ticket.getLong("expires")>clock.now()&&ticket.getString("id").equals(result.optString("id")),"invalid_phone_result");byte[] secret=identity.agree(xRaw(result.getString("publicKey"))),key=null,plain=null;try{key=derive(secret,ticket.getString("id"),"iri-computer-result-v1");plain=decrypt(key,result,ticket.getString("id").getBytes(StandardCharsets.UTF_8),1,2048);JSONObject session=new JSONObject(new String(plain,StandardCharsets.UTF_8));String token=session.getString("token"),user=session.getString("userId");long expires=integer(session,"expires",9_007_199_254_740_991L);String device=session.getString("sourceDevice");need(token.matches("[A-Za-z0-9_-]{43}")&&HistoryExport.uuid(user)&&HistoryExport.uuid(device)&&expires>clock.now()&&expires<=clock.now()+31*86_400_000L,"invalid_phone_session");return new JSONObject().put("token",token).put("userId",user).put("expires",expires).put("linkId",ticket.getString("id")).put("sourceDevice",device);}finally{if(secret!=null)Arrays.fill(secret,(byte)0);if(key!=null)Arrays.fill(key,(byte)0);if(plain!=null)Arrays.fill(plain,(byte)0);}}
 /**
  * The binding is rebuilt through HistoryExport.binding from the expected fields, and the AAD
  * covers the link and all four route ids, so the envelope opens only for this exact route. The
  * version must be exactly 1. The caller owns and must zero the returned 32-byte key.
  */
 public static byte[] openHistoryKey(Identity identity,String link,JSONObject expectedBinding,JSONObject envelope)throws Exception{need(identity!=null&&HistoryExport.uuid(link)&&integer(envelope,"v",1)==1,"invalid_history_key_envelope");JSONObject binding=HistoryExport.binding(expectedBinding.getString("account"),expectedBinding.getString("source"),expectedBinding.getString("target"),expectedBinding.getString("transfer"));byte[] secret=identity.agree(xRaw(envelope.getString("publicKey"))),key=null;try{key=derive(secret,binding.getString("transfer"),"iri-history-key-v1");byte[] value=decrypt(key,envelope,json(new JSONArray().put("iri-history-key-v1").put(link).put(binding.getString("account")).put(binding.getString("source")).put(binding.getString("target")).put(binding.getString("transfer"))),32,32);return value;}finally{if(secret!=null)Arrays.fill(secret,(byte)0);if(key!=null)Arrays.fill(key,(byte)0);}}
 /**
  * This is one-way: there is no way to clear stopped, so a new PhoneLink is needed to pair again.
  */
 public synchronized void stop(){stopped=true;ticket=null;}
 /**
  * agree() receives the 32 raw bytes returned by xRaw(), and claimRequest() requires sign() to
  * return 64 bytes.
  */
 public interface Identity{String signingPublicKey()throws Exception;String encryptionPublicKey()throws Exception;byte[] sign(byte[] message)throws Exception;byte[] agree(byte[] peerRaw)throws Exception;}
 /**
  * Its values are compared with ticket and session expiries, which are in the same units.
  */
 public interface Clock{long now();}
}
