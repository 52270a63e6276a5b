/*
 * Drives the receive side of linked history transfers against the computer history API: one
 * "pending" call, then for each transfer a series of "read" calls, plus "acknowledge" for each
 * packet and "finish" at the end. Every remote call goes through call(), which checks the stop
 * flag, thread interruption and the Gate both before and after the request. Every response must
 * name this instance's account, source, target and transfer id. Each transfer gets its own
 * PhoneHistory, built from a key unwrapped with PhoneLink.openHistoryKey and closed afterwards.
 * The returned list holds one result per transfer, with state complete, waiting or receiving.
 */
package am.iri.next;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls pending history transfers for one account, source and target route through a linked
 * computer and feeds them into PhoneHistory. Only one sync runs at a time per instance.
 */
public final class PhoneHistoryInbox {
 /**
  * Receives the full API path and payload and returns the parsed response; call() requires its
  * "ok" to be exactly Boolean true.
  */
 public interface Request{
  JSONObject request(String operation,JSONObject payload)throws Exception;
 }
 /**
  * Any exception thrown by validate() aborts the sync at the next active() check.
  */
 public interface Gate{void validate()throws Exception;}
 /**
  * Optional: the constructor does not require it, and sync() skips it when null.
  */
 public interface Progress{void update(JSONObject result)throws Exception;}
 private final String account;
 private final String source;
 private final String target;
 private final String link;
 private final PhoneLink.Identity identity;
 private final PhoneHistory.Store store;
 private final Request request;
 private final Gate gate;
 private final Progress progress;
 /**
  * Cleared in sync()'s finally block, so a failed sync doesn't leave the instance marked busy.
  */
 private final AtomicBoolean running=new AtomicBoolean();
 /**
  * Volatile so that stop() called from another thread is seen by the next active() check; nothing
  * resets it.
  */
 private volatile boolean stopped;
 public PhoneHistoryInbox(String account,String source,String target,String link,PhoneLink.Identity identity,PhoneHistory.Store store,Request request,Gate gate,Progress progress){
  // All four ids must be UUIDs and source must differ from target; progress is the only dependency
  // allowed to be null.
  PhoneLink.need(HistoryExport.uuid(account)&&HistoryExport.uuid(source)&&HistoryExport.uuid(target)&&HistoryExport.uuid(link)&&!source.equals(target)&&identity!=null&&store!=null&&request!=null&&gate!=null,"invalid_phone_history_scope");
  this.account=account;
  this.source=source;
  this.target=target;
  this.link=link;
  this.identity=identity;
  this.store=store;
  this.request=request;
  this.gate=gate;
  this.progress=progress;
 }
 private void active()throws Exception{PhoneLink.need(!stopped&&!Thread.currentThread().isInterrupted(),"phone_history_stopped");gate.validate();}
 private JSONObject call(String operation,JSONObject payload)throws Exception{
  active();
  JSONObject value=request.request("/api/computers/history/"+operation,payload);
  // A second check after the request means a stop or interruption that arrives while the request
  // is in flight causes its response to be discarded.
  active();
  PhoneLink.need(value!=null&&Boolean.TRUE.equals(value.opt("ok")),"invalid_history_response");
  return value;
 }
 /**
  * optString returns "" for a missing field, which never equals a UUID, so a missing field fails
  * as a mismatch.
  */
 private void scope(JSONObject value,String transfer){
  PhoneLink.need(transfer.equals(value.optString("id"))&&account.equals(value.optString("account"))&&source.equals(value.optString("source"))&&target.equals(value.optString("target")),"history_route_mismatch");
 }
 public JSONObject sync()throws Exception{
  active();
  // A concurrent second sync fails at once with phone_history_busy instead of waiting for the
  // first.
  PhoneLink.need(running.compareAndSet(false,true),"phone_history_busy");
  try{
   JSONObject pendingList=call("pending",new JSONObject());
   // The pending list must come from the linked computer this inbox was built for.
   PhoneLink.need(link.equals(pendingList.optString("computer")),"history_route_mismatch");
   JSONArray transfers=pendingList.getJSONArray("transfers");
   JSONArray results=new JSONArray();
   PhoneLink.need(transfers.length()<=5,"invalid_history_pending");
   Set<String> ids=new HashSet<>();
   for(int item=0;item<transfers.length();item++){
    JSONObject pending=transfers.getJSONObject(item);
    String id=pending.getString("id");
    // ids.add returns false on a repeat, so a duplicated transfer id fails the whole sync.
    PhoneLink.need(HistoryExport.uuid(id)&&ids.add(id),"invalid_history_pending");
    scope(pending,id);
    JSONObject binding=HistoryExport.binding(account,source,target,id);
    // This first read supplies the key envelope and is reused as page 0 below, so that page is not
    // fetched twice.
    JSONObject first=call("read",new JSONObject().put("id",id));
    scope(first,id);
    // The key array is zeroed as soon as the constructor returns or throws, so PhoneHistory has
    // to take what it needs from it before then.
    byte[] key=PhoneLink.openHistoryKey(identity,link,binding,first.getJSONObject("keyEnvelope"));
    PhoneHistory history;
    try{
     history=new PhoneHistory(store,key,binding);
    }finally{
     Arrays.fill(key,(byte)0);
    }
    try{
     JSONObject result=null;
     // A transfer gets at most 20 pages per sync; if none of them completes or waits, the state
     // stays "receiving" and the next sync continues it.
     for(int page=0;page<20;page++){
      JSONObject value=page==0?first:call("read",new JSONObject().put("id",id));
      scope(value,id);
      active();
      // The manifest from each page is passed to accept() before that page's packet, if there is
      // one.
      result=history.accept(value.getJSONObject("manifest"));
      JSONObject packet=value.optJSONObject("packet");
      if(packet!=null){
       active();
       result=history.accept(packet);
       JSONObject acknowledgement=call("acknowledge",new JSONObject().put("id",id).put("index",packet.getInt("index")));
       scope(acknowledgement,id);
       // The reported count must be exactly one past the packet index; for example, acknowledging
       // index 4 must return 5, capped at 10000.
       PhoneLink.need(PhoneLink.integer(acknowledgement,"acknowledged",10_000)==packet.getInt("index")+1,"invalid_history_ack");
      }
      active();
      // The progress observer gets a copy, so changes it makes can't alter the result stored
      // below.
      if(progress!=null)progress.update(new JSONObject(result.toString()).put("transfer",id));
      if(result.getBoolean("complete")){
       JSONObject finished=call("finish",new JSONObject().put("id",id));
       scope(finished,id);
       PhoneLink.need(Boolean.TRUE.equals(finished.opt("finished")),"invalid_history_finish");
       result.put("state","complete");
       break;
      }
      // A server that reports the transfer finished while PhoneHistory is not yet complete makes
      // the sync fail.
      PhoneLink.need(!value.optBoolean("finished"),"history_incomplete");
      // A page without a packet means nothing more is available right now, so this transfer stops
      // as "waiting".
      if(packet==null){result.put("state","waiting");break;}
      result.put("state","receiving");
     }
     results.put(new JSONObject(result.toString()).put("transfer",id));
    }finally{
     // The history is closed even when a page, acknowledgement or finish throws.
     history.close();
    }
   }
   return new JSONObject().put("transfers",results);
  }finally{
   running.set(false);
  }
 }
 public void stop(){stopped=true;}
}
