/*
 * Turns staged chat messages, some carrying a file reference, into AES-GCM envelopes sealed
 * through HistoryExport. project and projectGroup choose the messages to export and keep each file
 * reference under "_attachment". make then builds the whole transfer in memory under small limits,
 * while makeStaged streams it: it reads each file once to check and hash it, then again to cut it
 * into slices. makeStaged passes each sealed packet to a PacketWriter and keeps only the digests
 * it returns. Packet indexes run 0, 1, 2… over message packets and then file packets, and the
 * manifest is sealed separately as "manifest" 0. PacketSpool keeps such packets as files in a
 * private per-transfer directory, and its write method has the PacketWriter shape.
 */
package am.iri.next;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded-memory file transfer on top of the HistoryExport authenticated history envelope. */
public final class HistoryAttachments {
  /**
   * Reads the interrupt flag without clearing it, so the long loops stop between steps while the
   * flag stays set for the caller.
   */
  private static void interrupted()throws InterruptedException{if(Thread.currentThread().isInterrupted())throw new InterruptedException();}

  /**
   * In make, MAX_BYTES bounds each file and also the sum of distinct file bytes. makeStaged uses
   * MAX_FILE_BYTES per file and MAX_FILES distinct files instead. PART is the slice size, so a
   * file needs ceil(size / PART) packets.
   */
  public static final int MAX_FILES=4096, MAX_BYTES=6291456, MAX_FILE_BYTES=26214372, PART=262144;

  public static final long MAX_TRANSFER_BYTES=1073741824;

  /**
   * Cap on sealed packets in one streamed transfer, checked in writePacket before each write and
   * in PacketSpool.file, which allows indexes 0 to 9999.
   */
  public static final int MAX_PACKETS=10000;

  /**
   * Gets a copy of the "_attachment" reference and returns the file's plain bytes, which the
   * caller zeroes after use. makeStaged calls it twice for each distinct file, and the second
   * result must hash the same as the first or the export fails.
   */
  public interface Reader{byte[]read(JSONObject attachment)throws Exception;}

  /**
   * Lowercase hex SHA-256, 64 characters long; it serves as the file id and as the packet digest
   * that PacketSpool.read compares.
   */
  private static String hash(byte[] data)throws Exception{StringBuilder out=new StringBuilder();for(byte b:MessageDigest.getInstance("SHA-256").digest(data))out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();}

  /**
   * A message without an attachment object goes through HistoryExport.project alone, and its
   * excluded count is added. A message with an attachment is excluded for the same flags as there,
   * except the attachment itself. Otherwise a clone without the attachment is projected, with
   * empty text replaced by a space because HistoryExport.project drops empty text. That single
   * result must survive, so a bad id or time throws instead of counting as excluded. The real text
   * is then restored, so text "" goes out as " " and comes back as "", and the reference is copied
   * under "_attachment".
   */
  public static JSONObject project(String account,String peer,JSONArray messages)throws Exception{JSONArray values=new JSONArray();int excluded=0;for(int i=0;i<messages.length();i++){JSONObject raw=messages.getJSONObject(i),attachment=raw.optJSONObject("attachment");if(attachment==null){JSONObject p=HistoryExport.project(account,peer,new JSONArray().put(raw));excluded+=p.getInt("excluded");JSONArray a=p.getJSONArray("messages");if(a.length()>0)values.put(a.getJSONObject(0));continue;}boolean excluded1=raw.optBoolean("deleted")||raw.optBoolean("control");for(String field:new String[]{"action","accountingShare","attachmentDraft","album","group","gid"})excluded1|=raw.has(field);if(excluded1){excluded++;continue;}JSONObject clone=new JSONObject(raw.toString()),normalized;clone.remove("attachment");clone.put("text",raw.optString("text").isEmpty()?" ":raw.getString("text"));JSONObject projected=HistoryExport.project(account,peer,new JSONArray().put(clone));HistoryExport.require(projected.getJSONArray("messages").length()==1);normalized=projected.getJSONArray("messages").getJSONObject(0);normalized.put("text",raw.optString("text"));normalized.put("_attachment",new JSONObject(attachment.toString()));values.put(normalized);}return new JSONObject().put("messages",values).put("excluded",excluded);}

  /**
   * Without any attachment this delegates entirely to HistoryExport.make. A repeated
   * peer:outgoing:id key fails the whole export. Each distinct file is chunked once, capped at 128
   * files and MAX_BYTES. Plain data and slices are zeroed even on failure.
   */
  public static JSONObject make(JSONArray staged,JSONObject frame,byte[]key,Reader reader)throws Exception{boolean files=false;for(int i=0;i<staged.length();i++)files|=staged.getJSONObject(i).has("_attachment");if(!files)return HistoryExport.make(staged,frame,key);JSONObject binding=HistoryExport.binding(frame.getString("account"),frame.getString("source"),frame.getString("target"),frame.getString("transfer"));HistoryExport.require(key.length==32);JSONArray history=new JSONArray(),records=new JSONArray(),chunks=new JSONArray();Set<String> seenFiles=new HashSet<>();Set<String> messages=new HashSet<>();int bytesTotal=0;for(int i=0;i<staged.length();i++){interrupted();JSONObject raw=staged.getJSONObject(i),m=HistoryExport.cleanMessage(raw);HistoryExport.require(messages.add(m.getString("peer")+":"+m.getBoolean("outgoing")+":"+m.getString("id")));JSONObject reference=raw.optJSONObject("_attachment");if(reference!=null){HistoryExport.require(reference.getInt("size")>=28);if(reference.getLong("size")-28>MAX_BYTES)throw new IllegalArgumentException("history_preview_file_limit");byte[]plain=reader.read(new JSONObject(reference.toString()));try{interrupted();HistoryExport.require(plain!=null&&plain.length>0&&plain.length<=MAX_BYTES);String id=hash(plain),name=reference.getString("name").replaceAll("[\\\\/\\p{Cntrl}]","_");HistoryExport.require(!name.isEmpty()&&name.length()<=180&&reference.getString("mime").matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"));m.put("attachment",new JSONObject().put("id",id).put("size",plain.length).put("name",name).put("mime",reference.getString("mime")));if(seenFiles.add(id)){bytesTotal+=plain.length;if(bytesTotal>MAX_BYTES||seenFiles.size()>128)throw new IllegalArgumentException("history_preview_file_limit");int parts=(plain.length+PART-1)/PART;records.put(new JSONObject().put("id",id).put("bytes",plain.length).put("parts",parts));for(int part=0;part<parts;part++){interrupted();int from=part*PART,to=Math.min(plain.length,from+PART);byte[]slice=Arrays.copyOfRange(plain,from,to);try{JSONObject packet=new JSONObject().put("file",new JSONObject().put("id",id).put("index",part).put("data",Base64.getEncoder().encodeToString(slice)));chunks.put(packet);}finally{Arrays.fill(slice,(byte)0);}}}}finally{if(plain!=null)Arrays.fill(plain,(byte)0);}}history.put(m);}
    // The history must serialize to at most 12 MiB. Messages then fill chunks in order: before a
    // message is added, the chunk is sealed if it already holds 100 messages or if {"messages":
    // chunk plus this one} would pass 1 MiB. The candidate is a copy parsed from the chunk's text,
    // so the test leaves the chunk unchanged. Example: 250 small messages give chunks of 100, 100
    // and 50 at indexes 0, 1 and 2. A lone message over 1 MiB still gets its own chunk and then
    // fails the size check in seal.
    if(HistoryExport.bytes(history).length>12582912)throw new IllegalArgumentException("history_preview_file_limit");JSONArray historyChunks=new JSONArray();JSONArray chunk=new JSONArray();for(int i=0;i<history.length();i++){JSONObject message=history.getJSONObject(i);JSONArray candidate=new JSONArray(chunk.toString()).put(message);if(chunk.length()>0&&(chunk.length()==100||HistoryExport.bytes(new JSONObject().put("messages",candidate)).length>1048576)){historyChunks.put(HistoryExport.seal(new JSONObject().put("messages",chunk),binding,key,"chunk",historyChunks.length()));chunk=new JSONArray();}chunk.put(message);}if(chunk.length()>0)historyChunks.put(HistoryExport.seal(new JSONObject().put("messages",chunk),binding,key,"chunk",historyChunks.length()));
    // File packets are sealed after the message chunks, so their indexes follow them.
    for(int i=0;i<chunks.length();i++){interrupted();historyChunks.put(HistoryExport.seal(chunks.getJSONObject(i),binding,key,"chunk",historyChunks.length()));chunks.put(i,JSONObject.NULL);}JSONObject manifest=new JSONObject().put("v",2).put("kind","personal-history").put("chunks",historyChunks.length()).put("messages",history.length()).put("files",records);JSONObject prepared=new JSONObject().put("binding",binding).put("manifest",HistoryExport.seal(manifest,binding,key,"manifest",0)).put("chunks",historyChunks).put("messages",history.length()).put("files",records.length()).put("fileBytes",bytesTotal);if(HistoryExport.bytes(prepared).length>12582912)throw new IllegalArgumentException("history_preview_file_limit");return prepared;}

  /**
   * Projects one group's messages with the group as peer, so group must also pass HistoryExport's
   * UUID check once any message reaches it. Every message needs a UUID sender and a senderName of
   * at most 80 characters, or the whole call throws, even for a message that would be excluded.
   * group and gid are removed first because project excludes messages that carry them. Kept
   * messages get group true, sender and senderName back.
   */
  public static JSONObject projectGroup(String account,String group,JSONArray staged)throws Exception{HistoryExport.require(HistoryExport.uuid(account)&&group!=null&&group.length()<=80);JSONArray values=new JSONArray();int excluded=0;for(int i=0;i<staged.length();i++){JSONObject raw=staged.getJSONObject(i),clone=new JSONObject(raw.toString());String sender=clone.optString("sender"),name=clone.optString("senderName");HistoryExport.require(HistoryExport.uuid(sender)&&name.length()<=80);clone.remove("group");clone.remove("gid");JSONObject projected=project(account,group,new JSONArray().put(clone));excluded+=projected.getInt("excluded");JSONArray projectedValues=projected.getJSONArray("messages");if(projectedValues.length()>0)values.put(projectedValues.getJSONObject(0).put("group",true).put("sender",sender).put("senderName",name));}return new JSONObject().put("messages",values).put("excluded",excluded);}
  /**
   * Streaming form of make, with optional groups: at most 1000, each with a unique UUID id, a
   * non-blank name of at most 80 characters and a detailsRevision that is an integral Number from
   * 1 to 2^53−1. For group messages the duplicate key uses sender in place of outgoing. For a
   * file, size − 28 must be positive, at most MAX_FILE_BYTES, and equal to the length the reader
   * returns. The first reference for each hash is stored in first-seen order so that the file can
   * be read a second time.
   */
  public static JSONObject makeStaged(JSONArray staged,JSONArray groups,JSONObject frame,byte[]key,Reader reader,PacketWriter writer)throws Exception{HistoryExport.require(key!=null&&key.length==32&&staged.length()<=100000&&writer!=null);JSONObject binding=HistoryExport.binding(frame.getString("account"),frame.getString("source"),frame.getString("target"),frame.getString("transfer"));JSONArray history=new JSONArray(),records=new JSONArray(),packetDigests=new JSONArray();JSONArray groupSnapshot=new JSONArray();Map<String,JSONObject>store=new LinkedHashMap<>();Set<String>groupIds=new HashSet<>(),seen=new HashSet<>();long bytesTotal=0,messageBytes=0;if(groups!=null){HistoryExport.require(groups.length()<=1000);for(int i=0;i<groups.length();i++){JSONObject group=groups.getJSONObject(i);Object rawRevision=group.get("detailsRevision");long revision=group.getLong("detailsRevision");HistoryExport.require(HistoryExport.uuid(group.getString("id"))&&groupIds.add(group.getString("id"))&&!group.getString("name").trim().isEmpty()&&group.getString("name").length()<=80&&rawRevision instanceof Number&&((Number)rawRevision).doubleValue()==revision&&revision>0&&revision<=9007199254740991L);groupSnapshot.put(new JSONObject().put("id",group.getString("id")).put("name",group.getString("name")).put("detailsRevision",revision));}}for(int i=0;i<staged.length();i++){interrupted();JSONObject raw=staged.getJSONObject(i),message=cleanStagedMessage(raw,groupIds);HistoryExport.require(seen.add(message.getString("peer")+":"+(message.optBoolean("group")?message.getString("sender"):message.getBoolean("outgoing"))+":"+message.getString("id")));JSONObject reference=raw.optJSONObject("_attachment");if(reference!=null){long fileSize=reference.getLong("size")-28;HistoryExport.require(fileSize>0&&fileSize<=MAX_FILE_BYTES&&reader!=null);byte[]plain=reader.read(new JSONObject(reference.toString()));try{interrupted();HistoryExport.require(plain!=null&&plain.length==fileSize);String id=hash(plain),name=reference.getString("name").replaceAll("[\\\\/\\p{Cntrl}]","_"),mime=reference.getString("mime");HistoryExport.require(!name.isEmpty()&&name.length()<=180&&mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"));message.put("attachment",new JSONObject().put("id",id).put("size",fileSize).put("name",name).put("mime",mime));if(!store.containsKey(id)){bytesTotal+=fileSize;HistoryExport.require(bytesTotal<=MAX_TRANSFER_BYTES&&store.size()<MAX_FILES);store.put(id,new JSONObject(reference.toString()));records.put(new JSONObject().put("id",id).put("bytes",fileSize).put("parts",(fileSize+PART-1)/PART));}}finally{if(plain!=null)Arrays.fill(plain,(byte)0);}}messageBytes+=HistoryExport.bytes(message).length;HistoryExport.require(messageBytes<=12582912L);history.put(message);}JSONArray packet=new JSONArray();int packetBytes=16;for(int i=0;i<history.length();i++){JSONObject message=history.getJSONObject(i);int added=HistoryExport.bytes(message).length+1;if(packet.length()>0&&(packet.length()==100||packetBytes+added>1048576)){writePacket(new JSONObject().put("messages",packet),binding,key,writer,packetDigests);packet=new JSONArray();packetBytes=16;}packet.put(message);packetBytes+=added;}if(packet.length()>0)writePacket(new JSONObject().put("messages",packet),binding,key,writer,packetDigests);for(Map.Entry<String,JSONObject>entryFile:store.entrySet()){interrupted();byte[]plain=reader.read(new JSONObject(entryFile.getValue().toString()));try{HistoryExport.require(plain!=null&&plain.length==entryFile.getValue().getLong("size")-28&&entryFile.getKey().equals(hash(plain)));for(int part=0;part<(plain.length+PART-1)/PART;part++){interrupted();int from=part*PART,to=Math.min(plain.length,from+PART);byte[]slice=Arrays.copyOfRange(plain,from,to);try{writePacket(new JSONObject().put("file",new JSONObject().put("id",entryFile.getKey()).put("index",part).put("data",Base64.getEncoder().encodeToString(slice))),binding,key,writer,packetDigests);}finally{Arrays.fill(slice,(byte)0);}}}finally{if(plain!=null)Arrays.fill(plain,(byte)0);}}int version=groupSnapshot.length()>0?3:records.length()>0?2:1;JSONObject manifest=new JSONObject().put("v",version).put("kind",version==3?"mixed-history":version==2?"personal-history":"text-history").put("chunks",packetDigests.length()).put("messages",history.length());if(version>=2)manifest.put("files",records);if(groupSnapshot.length()>0)manifest.put("groups",groupSnapshot);return new JSONObject().put("binding",binding).put("manifest",HistoryExport.seal(manifest,binding,key,"manifest",0)).put("chunks",new JSONArray()).put("packetDigests",packetDigests).put("messages",history.length()).put("files",records.length()).put("fileBytes",bytesTotal);}private static JSONObject cleanStagedMessage(JSONObject raw,Set<String>groups)throws Exception{JSONObject message=HistoryExport.cleanMessage(raw);if(raw.has("group")){HistoryExport.require(Boolean.TRUE.equals(raw.get("group"))&&groups.contains(message.getString("peer"))&&HistoryExport.uuid(raw.optString("sender"))&&raw.optString("senderName").length()<=80);return message.put("group",true).put("sender",raw.getString("sender")).put("senderName",raw.optString("senderName"));}HistoryExport.require(!groups.contains(message.getString("peer"))&&!raw.has("sender"));return message;}private static void writePacket(JSONObject packet,JSONObject binding,byte[]key,PacketWriter writer,JSONArray digests)throws Exception{interrupted();HistoryExport.require(digests.length()<MAX_PACKETS);String digest=writer.write(HistoryExport.seal(packet,binding,key,"chunk",digests.length()));HistoryExport.require(digest!=null&&digest.matches("[a-f0-9]{64}"));digests.put(digest);}
  /**
   * Stores one sealed chunk envelope and returns its digest, which writePacket requires to be 64
   * lowercase hex characters.
   */
  public interface PacketWriter{String write(JSONObject envelope)throws Exception;}
  /**
   * Keeps one transfer's packets in parent/history401-<transfer>, with parent first resolved to
   * its canonical path. With create, the directory must be new: all permissions are cleared, then
   * given back to the owner alone, and those owner grants must succeed. Without create, the
   * directory must already exist. Here, and again in file(), a path whose canonical form differs
   * from its absolute one, as through a link, is refused.
   */
  public static final class PacketSpool{private final File dir;public PacketSpool(File parent,String transfer,boolean create)throws Exception{HistoryExport.require(parent!=null&&HistoryExport.uuid(transfer));parent=parent.getCanonicalFile();HistoryExport.require(parent.isDirectory());dir=new File(parent,"history401-"+transfer);if(create){HistoryExport.require(!dir.exists()&&dir.mkdir());dir.setReadable(false,false);dir.setWritable(false,false);dir.setExecutable(false,false);HistoryExport.require(dir.setReadable(true,true)&&dir.setWritable(true,true)&&dir.setExecutable(true,true));}HistoryExport.require(dir.isDirectory()&&dir.getCanonicalFile().equals(dir.getAbsoluteFile()));}private File file(int index)throws Exception{HistoryExport.require(index>=0&&index<MAX_PACKETS);File f=new File(dir,index+".packet");HistoryExport.require(dir.getCanonicalFile().equals(dir.getAbsoluteFile())&&f.getCanonicalFile().equals(f.getAbsoluteFile()));return f;}
    /**
     * Accepts only a v1 "chunk" envelope of at most 2 MiB and never writes over an existing index.
     * The bytes go to an owner-only temp file in the same directory, are synced, then renamed
     * atomically, so the target is either absent or complete. An interrupt before the move leaves
     * no target. Returns the SHA-256 of the exact bytes written.
     */
    public String write(JSONObject packet)throws Exception{interrupted();int index=packet.getInt("index");HistoryExport.require(packet.getInt("v")==1&&"chunk".equals(packet.getString("kind")));File target=file(index);HistoryExport.require(!target.exists());byte[]encoded=HistoryExport.bytes(packet);HistoryExport.require(encoded.length>0&&encoded.length<=2097152);File temp=File.createTempFile("packet-",".tmp",dir);try{temp.setReadable(false,false);temp.setWritable(false,false);HistoryExport.require(temp.setReadable(true,true)&&temp.setWritable(true,true));try(FileOutputStream out=new FileOutputStream(temp)){out.write(encoded);out.getFD().sync();}interrupted();Files.move(temp.toPath(),target.toPath(),StandardCopyOption.ATOMIC_MOVE);return hash(encoded);}finally{Arrays.fill(encoded,(byte)0);temp.delete();}}
    /**
     * The 2 MiB cap is checked while streaming as well as beforehand, since the file can change
     * after its length is read. The digest is compared before parsing, and the index must be the
     * one asked for, so a file renamed to another index is refused. The envelope is returned still
     * sealed.
     */
    public JSONObject read(int index,String digest)throws Exception{interrupted();HistoryExport.require(digest!=null&&digest.matches("[a-f0-9]{64}"));File target=file(index);HistoryExport.require(target.isFile()&&target.length()>0&&target.length()<=2097152);byte[]raw;try(InputStream in=new FileInputStream(target);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]b=new byte[8192];try{int n;while((n=in.read(b))!=-1){interrupted();HistoryExport.require(out.size()+n<=2097152);out.write(b,0,n);}raw=out.toByteArray();}finally{Arrays.fill(b,(byte)0);}}byte[]encoded=raw;try{HistoryExport.require(hash(encoded).equals(digest));JSONObject packet=new JSONObject(new String(encoded,StandardCharsets.UTF_8));HistoryExport.require(packet.getInt("v")==1&&"chunk".equals(packet.getString("kind"))&&packet.getInt("index")==index);return packet;}finally{Arrays.fill(encoded,(byte)0);}}
    /**
     * Every entry is checked before any is deleted: only regular files named "<n>.packet" or
     * "packet-….tmp" whose path has no link. Otherwise the call throws and nothing is deleted. A
     * delete that fails partway throws and leaves the rest in place.
     */
    public void remove()throws Exception{HistoryExport.require(dir.getCanonicalFile().equals(dir.getAbsoluteFile()));File[]items=dir.listFiles();HistoryExport.require(items!=null);for(File item:items)HistoryExport.require(item.getCanonicalFile().equals(item.getAbsoluteFile())&&item.isFile()&&(item.getName().matches("[0-9]+\\.packet")||item.getName().matches("packet-.*\\.tmp")));for(File item:items)HistoryExport.require(item.delete());HistoryExport.require(dir.delete());}}
}
